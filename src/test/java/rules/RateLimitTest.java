/*
 * Checks the token buckets that SchedulingBucketFactory builds for a bridge's outbound and
 * retained publishes. Each bridge comes from XML, and the factory turns it into a
 * SchedulingBucket. The tests measure the burst size by asking for tokens with a wait of at most 1
 * ms on one shared scheduler thread, which is shut down after all tests.
 */
package rules;

import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import hbr.ratelimit.SchedulingBucketFactory;
import hbr.ratelimit.UnlimitedSchedulingBucket;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.SchedulingBucket;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rules.Configs.bridge;
import static rules.Configs.topic;

class RateLimitTest {

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    /**
     * The factory is given Bucket::builder to start each bucket it creates.
     */
    private static final SchedulingBucketFactory FACTORY = new SchedulingBucketFactory(Bucket::builder);

    @AfterAll
    static void stop() {
        EXECUTOR.shutdownNow();
    }

    private static BridgeEntity bridgeWith(final String remote, final String internal) {
        return Configs.single(bridge("b", remote, topic("PUB", "a", "")).replace("</bridge>", internal + "</bridge>"));
    }

    /**
     * A null vendor leaves out the distribution element. The limit goes into mqtt/flow-control of
     * the remote part.
     */
    private static BridgeEntity outbound(final String vendor, final int limit) {
        return bridgeWith((vendor == null ? "" : "<distribution><vendor>" + vendor + "</vendor></distribution>")
                + "<mqtt><flow-control><outbound-publish-rate-limit>" + limit + "</outbound-publish-rate-limit></flow-control></mqtt>", "");
    }

    private static boolean atOnce(final SchedulingBucket bucket, final long tokens) {
        // join blocks until the bucket answers. False means the tokens could not be had within the
        // wait.
        return bucket.tryConsume(tokens, 1_000_000, EXECUTOR).join(); // may wait 1 ms at most
    }

    /** A fresh bucket hands out exactly n tokens without waiting. */
    private static void assertBurst(final int n, final BridgeEntity bridge, final Function<BridgeEntity, SchedulingBucket> create) {
        // Each check uses its own fresh bucket, so the n tokens taken by the first do not drain
        // the second. Failing at n + 1 shows that the burst is exactly n.
        assertTrue(atOnce(create.apply(bridge), n), "expected " + n + " tokens at once");
        assertFalse(atOnce(create.apply(bridge), n + 1), "expected no more than " + n + " tokens at once");
    }

    @Test
    void outboundWithoutLimitIsUnlimited() {
        // Both a bridge with no limit and an AZURE bridge with limit 0 get the one shared
        // UNLIMITED instance, not a new bucket.
        assertSame(UnlimitedSchedulingBucket.UNLIMITED, FACTORY.createOutboundScheduler(bridgeWith("", "")));
        assertSame(UnlimitedSchedulingBucket.UNLIMITED, FACTORY.createOutboundScheduler(outbound("AZURE", 0)));
        assertTrue(UnlimitedSchedulingBucket.UNLIMITED.asVerbose().tryConsume(1, 0, EXECUTOR).join().getValue());
    }

    @Test
    void outboundLimitGivesBurstThenWaits() throws Exception {
        assertBurst(3, outbound(null, 3), FACTORY::createOutboundScheduler);
        final SchedulingBucket bucket = FACTORY.createOutboundScheduler(outbound(null, 3));
        assertTrue(atOnce(bucket, 3));
        // After the three-token burst a fourth token is not ready, so consume returns an
        // unfinished future. get fails the test if the refill takes longer than 5 seconds.
        final CompletableFuture<Void> next = bucket.consume(1, EXECUTOR);
        assertFalse(next.isDone(), "the fourth publish must wait for a refill");
        next.get(5, TimeUnit.SECONDS);
    }

    @Test
    void awsOutboundIsCappedAt100() {
        // For AWS both 0 and 150 give a burst of 100, while 50 stays 50.
        assertBurst(100, outbound("AWS", 0), FACTORY::createOutboundScheduler);
        assertBurst(100, outbound("AWS", 150), FACTORY::createOutboundScheduler);
        assertBurst(50, outbound("AWS", 50), FACTORY::createOutboundScheduler);
    }

    @Test
    void retained() {
        assertBurst(5, bridgeWith("", "<internal><option><key>outbound-retained-publish-rate-limit</key><value>5</value></option></internal>"),
                FACTORY::createRetainedScheduler);
        // Without the option, the retained bucket allows one publish at once.
        assertBurst(1, bridgeWith("", ""), FACTORY::createRetainedScheduler);
    }
}
