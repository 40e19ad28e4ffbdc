/*
 * Checks how the bridge treats remotes tagged with a vendor. Two tests run an AWS-tagged bridge
 * against a live mosquitto, and one shows an Azure destination rule refusing the start. remote()
 * builds the vendor and client-identifier XML that is handed to TestHost.bridge. The AWS tests
 * publish through the test host and observe the result either through a RemoteClient subscribed on
 * mosquitto or through a log appender on AwsPublishConsumer.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import bridge.consumer.AwsPublishConsumer;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.services.builder.Builders;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.paho.mqttv5.common.packet.UserProperty;
import org.junit.jupiter.api.Test;
import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 9: AWS remotes get their own consumer with a retained-publish rate limit; Azure rules refuse the start. */
class VendorJobTest {

    /**
     * Builds the remote-broker settings: the vendor tag plus simple authentication carrying only a
     * client identifier.
     */
    private static String remote(final String vendor, final String clientId) {
        return "<distribution><vendor>" + vendor + "</vendor></distribution><authentication><mqtt-simple-authentication>"
                + "<client-identifier>" + clientId + "</client-identifier></mqtt-simple-authentication></authentication>";
    }

    @Test
    void awsRemoteGetsMessagesAndRetainedOnesArePaced() throws Exception {
        // Sets the outbound retained-publish rate to 1, which the assertion below reads as one per
        // second.
        final String retainedLimit = "<internal><option><key>outbound-retained-publish-rate-limit</key><value>1</value></option></internal>";
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "#");
             TestHost test = TestHost.start(config(bridge("aws", mosquitto.port, remote("AWS", "aws-client"),
                     topic("local/#", "PUB", "<preserve-retained>true</preserve-retained>"), retainedLimit), ""))) {
            assertNull(test.refusal);

            test.host.publish(Builders.publish().topic("local/plain").payload(bytes("p")).qos(Qos.AT_LEAST_ONCE).build());
            final RemoteClient.Received plain = remote.poll(10);
            assertNotNull(plain);
            assertEquals("local/plain", plain.topic());
            // Checks that no user property has the hop-count key, whatever other properties the
            // message carries.
            assertTrue(plain.message().getProperties().getUserProperties().stream().noneMatch(p -> p.getKey().equals("hmq-bridge-hop-count")),
                    "the AWS consumer sends no hop count: " + plain.message().getProperties().getUserProperties());

            // Two retained publishes sent back to back; with the limit at 1, the second must be
            // held back.
            test.host.publish(Builders.publish().topic("local/r1").payload(bytes("r1")).qos(Qos.AT_LEAST_ONCE).retain(true).build());
            test.host.publish(Builders.publish().topic("local/r2").payload(bytes("r2")).qos(Qos.AT_LEAST_ONCE).retain(true).build());
            final RemoteClient.Received r1 = remote.poll(10);
            // Timing starts when the first message is received, so waitedMs covers only the gap
            // between arrivals. A gap of 1000 ms passes; the 800 ms bound leaves room for timing
            // jitter.
            final long r1At = System.nanoTime();
            final RemoteClient.Received r2 = remote.poll(10);
            final long waitedMs = (System.nanoTime() - r1At) / 1_000_000;
            assertNotNull(r1);
            assertNotNull(r2);
            assertEquals("local/r1", r1.topic());
            assertEquals("local/r2", r2.topic());
            assertTrue(waitedMs >= 800, "retained rate limit 1/s, but the second came " + waitedMs + " ms after the first");
            // A subscriber that connects after forwarding gets the message only if the remote
            // broker stored it as retained.
            try (RemoteClient late = new RemoteClient(mosquitto.uri(), "local/r2")) {
                final RemoteClient.Received retained = late.poll(5);
                assertNotNull(retained, "forwarded message is not retained on the remote broker");
                assertTrue(retained.message().isRetained());
            }
        }
    }

    /** The watchdog runs 15 s after the start; a publish then unacknowledged for less than 15 s keeps the client. */
    @Test
    void awsWatchdogLeavesYoungPublishesInFlight() throws Exception {
        // Captures AwsPublishConsumer's log events; the outer finally detaches the appender even
        // if the broker or host fails to start.
        final ListAppender<ILoggingEvent> warnings = MessageLogJobTest.attach(AwsPublishConsumer.class.getName());
        try (Mosquitto mosquitto = Mosquitto.start();
             TestHost test = TestHost.start(config(bridge("aws", mosquitto.port, remote("AWS", "aws-client"),
                     topic("local/#", "PUB", ""), ""), ""))) {
            assertNull(test.refusal);
            final long started = System.nanoTime();
            // After this sleep the publish below is made about 3 s after the start, so it is about
            // 12 s old when the watchdog runs at 15 s.
            Thread.sleep(3_000);
            signal(mosquitto, "-STOP"); // the remote broker acknowledges nothing
            try {
                test.host.publish(Builders.publish().topic("local/late").payload(bytes("late")).qos(Qos.AT_LEAST_ONCE).build());
                // Sleeps until 17 s after the start, past the watchdog run. For example, 3050 ms
                // already elapsed gives a sleep of 13950 ms.
                Thread.sleep(17_000 - (System.nanoTime() - started) / 1_000_000);
                // No event at all from the consumer's logger is allowed, not just a disconnect
                // warning.
                assertTrue(MessageLogJobTest.events(warnings).isEmpty(),
                        "disconnected for a publish in flight for about 12 s: " + MessageLogJobTest.events(warnings));
            } finally {
                // Resuming in finally lets mosquitto close normally even when the assertion fails.
                signal(mosquitto, "-CONT");
            }
        } finally {
            MessageLogJobTest.detach(AwsPublishConsumer.class.getName(), warnings);
        }
    }

    private static void signal(final Mosquitto mosquitto, final String signal) throws Exception {
        // pkill -f matches against full command lines, so only processes whose command line
        // contains this broker's directory get the signal; pkill's exit code is not checked.
        new ProcessBuilder("pkill", signal, "-f", mosquitto.dir.toString()).start().waitFor();
    }

    @Test
    void azureRemoteWithBadDestinationIsRefused() throws Exception {
        // Nothing has to listen on 1883, since the start is expected to be refused.
        try (TestHost test = TestHost.start(config(bridge("azure", 1883, remote("AZURE", "device-1"),
                topic("local/#", "PUB", "<destination>bad/{#}</destination>"), ""), ""))) {
            assertNotNull(test.refusal, "the start must be refused");
            assertTrue(test.refusal.contains("'bad/{#}' that does not match the topic structure that is required by Azure IoT Hub"),
                    test.refusal);
        }
    }

    private static ByteBuffer bytes(final String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }
}
