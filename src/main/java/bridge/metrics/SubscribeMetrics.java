/*
 * Records Dropwizard metrics for one bridge's subscription traffic. A duration histogram and two
 * meters are registered once per bridge name at construction, and per-client counters are fetched
 * from the registry by name on each call. Every record method also increments the matching
 * bridge-wide counter in the shared TotalMetrics.
 */
package bridge.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import dagger.assisted.Assisted;
import dagger.assisted.AssistedInject;

import org.jetbrains.annotations.NotNull;

public class SubscribeMetrics {
    private final @NotNull TotalMetrics totalMetrics;
    private final @NotNull MetricRegistry registry;
    private final @NotNull Histogram duration;
    private final @NotNull Meter meter;
    private final @NotNull Meter failedMeter;
    private final @NotNull String bridgeName;

    /**
     * Assisted injection: the bridge name and TotalMetrics come from the caller through
     * SubscribeMetricsFactory, and only the registry is injected.
     */
    @AssistedInject
    SubscribeMetrics(final @NotNull @Assisted String name, final @NotNull @Assisted TotalMetrics totalMetrics, final @NotNull MetricRegistry registry) {
        this.bridgeName = name;
        this.totalMetrics = totalMetrics;
        this.registry = registry;
        // The bridge name is substituted into the template, so bridge b1 yields
        // com.hivemq.bridge-extension.b1.subscribed-message.duration. The registry returns the
        // existing metric if that name is already registered.
        this.duration = registry.histogram("com.hivemq.bridge-extension.[bridge-name].subscribed-message.duration".replace("[bridge-name]", bridgeName));
        this.meter = registry.meter("com.hivemq.bridge-extension.[bridge-name].subscribed-message.meter".replace("[bridge-name]", bridgeName));
        this.failedMeter = registry.meter("com.hivemq.bridge-extension.[bridge-name].subscribed-message-failed.meter".replace("[bridge-name]", bridgeName));
    }

    /**
     * startTime must be epoch milliseconds from the same clock; a message started at 1000 and
     * recorded at 1250 adds 250 to the histogram.
     */
    public void recordSubscribedMessage(final @NotNull String clientId, final long startTime) {
        final var endTime = System.currentTimeMillis();
        duration.update(endTime - startTime);
        meter.mark();
        // The counter is looked up by name on every call, so a new client id creates a new counter
        // on first use.
        registry.counter("com.hivemq.bridge-extension.[bridge-name].[client-id].subscribed-message.count"
                .replace("[bridge-name]", bridgeName).replace("[client-id]", clientId)).inc();
        totalMetrics.getSubscribedMessageCount().inc();
    }

    public void recordFailedMessage(final @NotNull String clientId) {
        failedMeter.mark();
        registry.counter("com.hivemq.bridge-extension.[bridge-name].[client-id].subscribed-message-failed.count"
                .replace("[bridge-name]", bridgeName).replace("[client-id]", clientId)).inc();
        totalMetrics.getSubscribedMessageFailedCount().inc();
    }

    public void recordSubscribe(final @NotNull String clientId) {
        totalMetrics.getSubscribeCount().inc();
        registry.counter("com.hivemq.bridge-extension.[bridge-name].[client-id].subscribe.count"
                .replace("[bridge-name]", bridgeName).replace("[client-id]", clientId)).inc();
    }

    public void recordSubscribeFailed(final @NotNull String clientId) {
        totalMetrics.getSubscribeFailedCount().inc();
        registry.counter("com.hivemq.bridge-extension.[bridge-name].[client-id].subscribe-failed.count"
                .replace("[bridge-name]", bridgeName).replace("[client-id]", clientId)).inc();
    }
}
