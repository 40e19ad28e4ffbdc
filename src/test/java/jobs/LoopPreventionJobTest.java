/*
 * Sets a hop-count limit of 1 and checks both directions. A message that already carries count 1
 * and one with a non-numeric count are dropped, while one without a count passes and arrives with
 * count 1. The two bad messages are sent before the fresh one, so a first arrival of the fresh one
 * shows that neither slipped through. A last short poll shows that nothing follows. The drops are
 * expected at 2 in both the total counter and the per-bridge counter.
 */
package jobs;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.eclipse.paho.mqttv5.common.packet.UserProperty;
import org.junit.jupiter.api.Test;
import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 7: a message past the hop-count limit, or with a bad count, is dropped and counted, both ways. */
class LoopPreventionJobTest {

    /**
     * With limit 1, a message already carrying count 1 is dropped, and one without the property
     * passes and leaves with count 1.
     */
    private static final String LIMIT_1 = "<loop-prevention><enabled>true</enabled><hop-count-limit>1</hop-count-limit></loop-prevention>";
    private static final String TOTAL = "com.hivemq.bridge-extension.total.loop-prevention.publish-dropped.count";
    /**
     * "b" is the bridge name used by both tests.
     */
    private static final String PER_BRIDGE = "com.hivemq.bridge-extension.b.loop-prevention.publish-dropped.count";

    @Test
    void remoteToLocalDropsCountedAndBadHopCounts() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri());
             TestHost test = TestHost.start(config(bridge("b", mosquitto.port, "", topic("in/#", "SUB", ""), LIMIT_1), ""))) {
            assertNull(test.refusal);
            // Waits until the remote subscription is counted, since mosquitto would discard
            // non-retained publishes that have no subscriber.
            RemoteToLocalJobTest.awaitCount(test.host.metricRegistry(), "com.hivemq.bridge-extension.total.subscribe.count", 1);

            // The last two arguments add a user property: the hop count is set to 1 here and to a
            // non-number on the next line.
            remote.publish("in/looped", "x", 1, false, "hmq-bridge-hop-count", "1");
            remote.publish("in/bad", "x", 1, false, "hmq-bridge-hop-count", "x");
            remote.publish("in/fresh", "x", 1, false);

            final PublishPacket arrived = test.host.received().poll(10, SECONDS);
            assertNotNull(arrived);
            assertEquals("in/fresh", arrived.getTopic(), "the looped and the bad one must be dropped");
            assertEquals(Optional.of("1"), arrived.getUserProperties().getFirst("hmq-bridge-hop-count"));
            RemoteToLocalJobTest.awaitCount(test.host.metricRegistry(), TOTAL, 2);
            RemoteToLocalJobTest.awaitCount(test.host.metricRegistry(), PER_BRIDGE, 2);
            // A 300 ms poll that stays empty shows that the dropped messages did not arrive after
            // the fresh one.
            assertNull(test.host.received().poll(300, MILLISECONDS));
        }
    }

    @Test
    void localToRemoteDropsCountedAndBadHopCounts() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "#");
             TestHost test = TestHost.start(config(bridge("b", mosquitto.port, "", topic("out/#", "PUB", ""), LIMIT_1), ""))) {
            assertNull(test.refusal);

            test.host.publish(local("out/looped").userProperty("hmq-bridge-hop-count", "1").build());
            test.host.publish(local("out/bad").userProperty("hmq-bridge-hop-count", "x").build());
            test.host.publish(local("out/fresh").build());

            final RemoteClient.Received arrived = remote.poll(10);
            assertNotNull(arrived);
            assertEquals("out/fresh", arrived.topic(), "the looped and the bad one must be dropped");
            assertTrue(arrived.message().getProperties().getUserProperties().contains(new UserProperty("hmq-bridge-hop-count", "1")));
            RemoteToLocalJobTest.awaitCount(test.host.metricRegistry(), TOTAL, 2);
            RemoteToLocalJobTest.awaitCount(test.host.metricRegistry(), PER_BRIDGE, 2);
            // A poll with timeout 0 is enough here, because the counters have already shown both
            // drops by this point.
            assertNull(remote.poll(0));
        }
    }

    /**
     * Returns the builder unbuilt so that callers can add a hop-count user property first.
     */
    private static PublishBuilder local(final String topic) {
        return Builders.publish().topic(topic).payload(ByteBuffer.wrap(new byte[] {1})).qos(Qos.AT_LEAST_ONCE);
    }
}
