/*
 * Bridges one PUB filter, local/#, to mosquitto with a destination template, an exclude, max QoS
 * 1, retained preservation and an outbound rate of one publish per second. It then publishes three
 * local messages and checks what a remote client subscribed to # receives. The excluded message is
 * sent first, so a first arrival on the mapped topic shows that it was dropped. The gap between
 * the next two arrivals checks the rate limit. A late subscriber checks the retained copy, and the
 * exclude counters are read per bridge and in total.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.services.builder.Builders;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;
import org.junit.jupiter.api.Test;
import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 5: local publishes on a PUB filter are forwarded to the remote broker. */
class LocalToRemoteJobTest {

    @Test
    void localPublishIsForwardedMappedCappedWithPropertiesExcludesAndRateLimit() throws Exception {
        // With bridge b1, local/a/b is expected at out/b1/a and local/c at out/b1/c, so {2} stands
        // for the second level of the local topic.
        final String topics = topic("local/#", "PUB", "<destination>out/{bridge.name}/{2}</destination>"
                + "<excludes><topic-filter>local/secret/#</topic-filter></excludes>"
                + "<max-qos>1</max-qos><preserve-retained>true</preserve-retained>");
        // At one publish per second, the second message must come at least 800 ms after the first,
        // a margin below the full second for timer jitter.
        final String rateLimit = "<mqtt><flow-control><outbound-publish-rate-limit>1</outbound-publish-rate-limit></flow-control></mqtt>";
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "#");
             TestHost test = TestHost.start(config(bridge("b1", mosquitto.port, rateLimit, topics, ""), ""))) {
            assertNull(test.refusal);

            // This message matches the exclude filter and must never reach the remote broker.
            test.host.publish(Builders.publish().topic("local/secret/x").payload(bytes("hidden")).qos(Qos.AT_LEAST_ONCE).build());
            // QoS 2, retain and the MQTT 5 properties are all checked again on the remote side.
            test.host.publish(Builders.publish().topic("local/a/b").payload(bytes("first")).qos(Qos.EXACTLY_ONCE).retain(true)
                    .userProperty("k", "v").contentType("text/plain").responseTopic("reply/here")
                    .correlationData(bytes("corr")).build());
            test.host.publish(Builders.publish().topic("local/c").payload(bytes("second")).qos(Qos.AT_MOST_ONCE).build());

            final RemoteClient.Received first = remote.poll(10);
            // Taken after the first message arrives, so waitedMs measures the gap between
            // arrivals, not the time since publishing.
            final long firstAt = System.nanoTime();
            assertNotNull(first, "nothing forwarded");
            assertEquals("out/b1/a", first.topic(), "the excluded topic must not be forwarded, the next is mapped");
            assertEquals("first", first.payload());
            assertEquals(1, first.message().getQos(), "QoS 2 capped at max-qos 1");
            final MqttProperties properties = first.message().getProperties();
            assertEquals("text/plain", properties.getContentType());
            assertEquals("reply/here", properties.getResponseTopic());
            assertArrayEquals("corr".getBytes(StandardCharsets.UTF_8), properties.getCorrelationData());
            final List<UserProperty> userProperties = properties.getUserProperties();
            assertTrue(userProperties.contains(new UserProperty("k", "v")), userProperties.toString());
            // On its first hop the message gains the hop-count user property with value 1.
            assertTrue(userProperties.contains(new UserProperty("hmq-bridge-hop-count", "1")), userProperties.toString());

            final RemoteClient.Received second = remote.poll(10);
            final long waitedMs = (System.nanoTime() - firstAt) / 1_000_000;
            assertNotNull(second);
            assertEquals("out/b1/c", second.topic());
            // QoS 0 stays 0; max-qos only lowers higher levels.
            assertEquals(0, second.message().getQos());
            assertTrue(waitedMs >= 800, "rate limit 1/s, but the second came " + waitedMs + " ms after the first");

            // A new subscriber to the exact mapped topic gets only a retained message, which shows
            // that the retain flag reached the broker.
            try (RemoteClient late = new RemoteClient(mosquitto.uri(), "out/b1/a")) {
                final RemoteClient.Received retained = late.poll(5);
                assertNotNull(retained, "forwarded message is not retained on the remote broker");
                assertTrue(retained.message().isRetained());
            }
            // The one excluded publish is counted once for the bridge and once in the total.
            assertEquals(1, test.host.metricRegistry().counter("com.hivemq.bridge-extension.b1.exclude.count").getCount());
            assertEquals(1, test.host.metricRegistry().counter("com.hivemq.bridge-extension.total.exclude.count").getCount());
        }
    }

    private static ByteBuffer bytes(final String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }
}
