/*
 * Holds three counters that add up publishes, failed publishes and exclusions; each BridgeMetrics
 * increments them alongside its own per-bridge metrics.
 */
package hbr.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

/**
 * One instance per injector is intended. Even a second instance would reuse the same counters,
 * since MetricRegistry.counter returns whichever counter is already registered under a name.
 */
@Singleton
public class TotalMetrics
{
    private static final @NotNull String TOTAL_PUBLISH_COUNT = "com.hivemq.bridge-extension.total.publish.count";
    private static final @NotNull String TOTAL_PUBLISH_FAILED_COUNT = "com.hivemq.bridge-extension.total.publish-failed.count";
    private static final @NotNull String TOTAL_EXLUDE_COUNT = "com.hivemq.bridge-extension.total.exclude.count";

    private final @NotNull Counter publishCount;
    private final @NotNull Counter excludeCount;
    private final @NotNull Counter publishFailedCount;

    @Inject
    public TotalMetrics(@NotNull final MetricRegistry metricRegistry)
    {
        this.publishCount = metricRegistry.counter(TOTAL_PUBLISH_COUNT);
        this.publishFailedCount = metricRegistry.counter(TOTAL_PUBLISH_FAILED_COUNT);
        this.excludeCount = metricRegistry.counter(TOTAL_EXLUDE_COUNT);
    }

    public @NotNull Counter getPublishCount()
    {
        return publishCount;
    }

    public @NotNull Counter getPublishFailedCount()
    {
        return publishFailedCount;
    }

    public @NotNull Counter getExcludeCount()
    {
        return excludeCount;
    }
}
