/*
 * Holds four bridge-wide Dropwizard counters for subscribes, failed subscribes, subscribed
 * messages and failed subscribed messages. They are registered under fixed total names, so every
 * SubscribeMetrics sharing this instance adds to the same totals.
 */
package bridge.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class TotalMetrics {
    private final @NotNull Counter subscribeCount;
    private final @NotNull Counter subscribedMessageCount;
    private final @NotNull Counter subscribeFailedCount;
    private final @NotNull Counter subscribedMessageFailedCount;

    /**
     * Counters are fetched from the registry by name, so building this twice against one registry
     * yields the same counters rather than duplicates.
     */
    @Inject
    public TotalMetrics(final @NotNull MetricRegistry registry) {
        this.subscribeCount = registry.counter("com.hivemq.bridge-extension.total.subscribe.count");
        this.subscribeFailedCount = registry.counter("com.hivemq.bridge-extension.total.subscribe-failed.count");
        this.subscribedMessageCount = registry.counter("com.hivemq.bridge-extension.total.subscribed-message.count");
        this.subscribedMessageFailedCount = registry.counter("com.hivemq.bridge-extension.total.subscribed-message-failed.count");
    }

    /**
     * The returned counter is the registered one itself, so inc() on it shows up in the registry.
     */
    public @NotNull Counter getSubscribeCount() {
        return subscribeCount;
    }

    public @NotNull Counter getSubscribeFailedCount() {
        return subscribeFailedCount;
    }

    public @NotNull Counter getSubscribedMessageCount() {
        return subscribedMessageCount;
    }

    public @NotNull Counter getSubscribedMessageFailedCount() {
        return subscribedMessageFailedCount;
    }
}
