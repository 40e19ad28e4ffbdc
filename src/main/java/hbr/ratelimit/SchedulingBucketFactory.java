/*
 * Creates bucket4j rate limiters for a bridge: one for outbound publishes and one for retained
 * publishes. Each limited bucket is built from a LocalBucketBuilder taken from the provider, with
 * capacity equal to its per-second rate and greedy refill over REFILL_PERIOD. It is returned as a
 * scheduler so callers can wait asynchronously for tokens. An outbound rate of zero or less yields
 * the shared UNLIMITED bucket, except when the remote broker's distribution vendor is AWS.
 */
package hbr.ratelimit;

import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution.Vendor;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.SchedulingBucket;
import io.github.bucket4j.local.LocalBucketBuilder;

import java.time.Duration;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SchedulingBucketFactory
{
    private static final @NotNull Logger LOG = LoggerFactory.getLogger(SchedulingBucketFactory.class);

    public static final @NotNull Duration REFILL_PERIOD = Duration.ofSeconds(1);

    private final @NotNull Provider<LocalBucketBuilder> bucketBuilderProvider;

    @Inject
    public SchedulingBucketFactory(@NotNull final Provider<LocalBucketBuilder> bucketBuilderProvider)
    {
        this.bucketBuilderProvider = bucketBuilderProvider;
    }

    public @NotNull SchedulingBucket createOutboundScheduler(final @NotNull BridgeEntity bridgeEntity)
    {
        final int publishRateLimit = bridgeEntity.getMqttEntity().getFlowControlEntity().getPublishRateMaximum();

        // AWS IoT Core accepts at most 100 publishes per second
        if(bridgeEntity.getRemoteBrokerEntity().getDistributionEntity() != null && bridgeEntity.getRemoteBrokerEntity().getDistributionEntity().getVendor() == Vendor.AWS && (publishRateLimit <= 0 || publishRateLimit > 100))
        {
            LOG.warn("Outbound-publish-rate-limit of '{}'/s was configured for bridge '{}'. This is not valid for AWS IoT Core, using 100/s instead.", publishRateLimit, bridgeEntity.getName());

            // Capacity 100 allows a burst of 100 publishes, and greedy refill returns tokens
            // gradually, about one every 10 ms, rather than all 100 at each second.
            final Bandwidth bandwidth = Bandwidth.builder().capacity(100).refillGreedy(100, REFILL_PERIOD).build();
            return bucketBuilderProvider.get().addLimit(bandwidth).build().asScheduler();
        }

        if(publishRateLimit > 0)
        {
            // The configured rate gets the same shape; for example, 20/s gives a burst of 20 and
            // one new token every 50 ms.
            final Bandwidth bandwidth = Bandwidth.builder().capacity(publishRateLimit).refillGreedy(publishRateLimit, REFILL_PERIOD).build();
            return bucketBuilderProvider.get().addLimit(bandwidth).build().asScheduler();
        }
        else
        {
            return UnlimitedSchedulingBucket.UNLIMITED;
        }
    }

    public @NotNull SchedulingBucket createRetainedScheduler(final @NotNull BridgeEntity bridgeEntity)
    {
        if(bridgeEntity.getInternalEntity() != null && bridgeEntity.getInternalEntity().getRetainedPublishRateMaximum() != null)
        {
            final Bandwidth bandwidth = Bandwidth.builder().capacity(bridgeEntity.getInternalEntity().getRetainedPublishRateMaximum()).refillGreedy(bridgeEntity.getInternalEntity().getRetainedPublishRateMaximum(), REFILL_PERIOD).build();
            return bucketBuilderProvider.get().addLimit(bandwidth).build().asScheduler();
        }
        else
        {
            // Without an internal entity or a configured retained rate, retained publishes are
            // held to one per second.
            final Bandwidth bandwidth = Bandwidth.builder().capacity(1).refillGreedy(1, REFILL_PERIOD).build();
            return bucketBuilderProvider.get().addLimit(bandwidth).build().asScheduler();
        }
    }

}
