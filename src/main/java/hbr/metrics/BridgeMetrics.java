/*
 * Records per-bridge publish and exclusion metrics in a Dropwizard MetricRegistry and mirrors each
 * event into the shared TotalMetrics counters. Metric names come from templates whose
 * [bridge-name] placeholder is replaced by this bridge's name, so each bridge gets separate
 * metrics. The meters, the exclusion counter and the duration histogram are looked up once in the
 * constructor. Per-client counters are looked up on every call, because the client ID is only
 * known then. Each public method updates this bridge's metrics first and then the matching total
 * counter.
 */
package hbr.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import dagger.assisted.Assisted;
import dagger.assisted.AssistedInject;

import org.jetbrains.annotations.NotNull;

public class BridgeMetrics
{
    private static final @NotNull String NAME_VAR = "[bridge-name]";
    private static final @NotNull String CLIENT_ID_VAR = "[client-id]";

    private static final @NotNull String EXCLUDE_COUNT_META = "com.hivemq.bridge-extension.[bridge-name].exclude.count";
    private static final @NotNull String EXCLUDE_METER_META = "com.hivemq.bridge-extension.[bridge-name].exclude.meter";
    private static final @NotNull String PUBLISH_METER_META = "com.hivemq.bridge-extension.[bridge-name].publish.meter";
    private static final @NotNull String PUBLISH_DURATION_META = "com.hivemq.bridge-extension.[bridge-name].publish.duration";
    private static final @NotNull String PUBLISH_FAILED_METER_META = "com.hivemq.bridge-extension.[bridge-name].publish-failed.meter";
    /**
     * The [client-id] templates are filled in per call, and MetricRegistry.counter returns the
     * counter already registered under that name, so repeated calls for one client add to the same
     * counter.
     */
    private static final @NotNull String PUBLISH_COUNT_META = "com.hivemq.bridge-extension.[bridge-name].[client-id].publish.count";
    private static final @NotNull String PUBLISH_FAILED_COUNT_META = "com.hivemq.bridge-extension.[bridge-name].[client-id].publish-failed.count";

    private final @NotNull String bridgeName;
    private final @NotNull TotalMetrics totalMetrics;
    private final @NotNull MetricRegistry metricRegistry;

    private final @NotNull Counter excludeCount;
    private final @NotNull Histogram publishDuration;

    private final @NotNull Meter excludeMeter;
    private final @NotNull Meter publishMeter;
    private final @NotNull Meter publishFailedMeter;

    @AssistedInject
    BridgeMetrics(@Assisted final @NotNull String bridgeName, @Assisted final @NotNull TotalMetrics totalMetrics, @NotNull final MetricRegistry metricRegistry)
    {
        this.bridgeName = bridgeName;
        this.totalMetrics = totalMetrics;
        this.metricRegistry = metricRegistry;
        this.excludeCount = metricRegistry.counter(EXCLUDE_COUNT_META.replace(NAME_VAR, bridgeName));

        this.excludeMeter = metricRegistry.meter(EXCLUDE_METER_META.replace(NAME_VAR, bridgeName));
        this.publishMeter = metricRegistry.meter(PUBLISH_METER_META.replace(NAME_VAR, bridgeName));
        this.publishDuration = metricRegistry.histogram(PUBLISH_DURATION_META.replace(NAME_VAR, bridgeName));

        this.publishFailedMeter = metricRegistry.meter(PUBLISH_FAILED_METER_META.replace(NAME_VAR, bridgeName));
    }

    public void markExcluded()
    {
        this.excludeMeter.mark();
        this.excludeCount.inc();
        totalMetrics.getExcludeCount().inc();
    }

    /**
     * publishStartTimestampMs must come from System.currentTimeMillis(), because the histogram
     * records the difference in milliseconds; for example, a start of 1000 and a now of 1250
     * records 250.
     */
    public void recordPublish(final @NotNull String clientId, long publishStartTimestampMs)
    {
        final long duration = System.currentTimeMillis() - publishStartTimestampMs;
        publishDuration.update(duration);

        publishMeter.mark();
        metricRegistry.counter(PUBLISH_COUNT_META.replace(NAME_VAR, bridgeName).replace(CLIENT_ID_VAR, clientId)).inc();

        totalMetrics.getPublishCount().inc();
    }

    /**
     * Only the failure meter and the failure counters change here; no duration is recorded for a
     * failed publish.
     */
    public void markPublishFailed(final @NotNull String clientId)
    {
        publishFailedMeter.mark();
        metricRegistry.counter(PUBLISH_FAILED_COUNT_META.replace(NAME_VAR, bridgeName).replace(CLIENT_ID_VAR, clientId)).inc();

        totalMetrics.getPublishFailedCount().inc();
    }
}
