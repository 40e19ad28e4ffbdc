/*
 * Bridges the SUB filter remote/# with a destination template, max QoS 1 and retained
 * preservation. A remote client publishes a retained QoS 2 message with a user property, then a
 * plain QoS 1 message, and the test checks both local arrivals. It also checks the mosquitto log
 * for the shared subscription and for the bridge's PUBACK. awaitCount is shared with the other job
 * tests for waiting on a counter.
 */
package jobs;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 6: remote publishes on a SUB filter reach the local client. */
class RemoteToLocalJobTest {

    @Test
    void remotePublishReachesLocalMappedCappedRetainedWithHopCountOverSharedAcknowledgedSubscription() throws Exception {
        final String topics = topic("remote/#", "SUB",
                "<destination>local/{bridge.name}/{2}</destination><max-qos>1</max-qos><preserve-retained>true</preserve-retained>");
        // Full mosquitto logging is needed for the subscription and PUBACK lines searched below.
        try (Mosquitto mosquitto = Mosquitto.start("log_type all");
             RemoteClient remote = new RemoteClient(mosquitto.uri());
             TestHost test = TestHost.start(config(bridge("b", mosquitto.port, "", topics, ""), ""))) {
            assertNull(test.refusal);
            awaitCount(test.host.metricRegistry(), "com.hivemq.bridge-extension.total.subscribe.count", 1);
            final Path log = mosquitto.dir.resolve("mosquitto.log");
            // The shared-subscription group is the bridge name b.
            assertTrue(Files.readString(log).contains("$share/b/remote/#"), "no shared subscription in the mosquitto log");

            // Retained QoS 2 with the user property k=v; locally it must arrive as QoS 1,
            // retained, with k kept and a hop count of 1.
            remote.publish("remote/x", "one", 2, true, "k", "v");
            final PublishPacket first = test.host.received().poll(10, SECONDS);
            assertNotNull(first, "nothing reached the local client");
            assertEquals("local/b/x", first.getTopic());
            assertEquals(Qos.AT_LEAST_ONCE, first.getQos(), "QoS 2 capped at max-qos 1");
            assertTrue(first.getRetain(), "preserve-retained keeps the retain flag");
            assertEquals(Optional.of("v"), first.getUserProperties().getFirst("k"));
            assertEquals(Optional.of("1"), first.getUserProperties().getFirst("hmq-bridge-hop-count"));

            remote.publish("remote/y", "two", 1, false);
            final PublishPacket second = test.host.received().poll(10, SECONDS);
            assertNotNull(second);
            assertEquals("local/b/y", second.getTopic());
            // A message published without retain must not gain the flag.
            assertFalse(second.getRetain());
            // the bridge acknowledges by hand: mosquitto must get its PUBACK for the QoS 1 message
            final Pattern puback = Pattern.compile("Received PUBACK from b-0-[0-9a-f-]{36}");
            final long end = System.nanoTime() + 5_000_000_000L;
            // Polls the log every 50 ms for up to 5 seconds, since the PUBACK can be logged after
            // the local delivery.
            while (!puback.matcher(Files.readString(log)).find() && System.nanoTime() < end) {
                Thread.sleep(50);
            }
            assertTrue(puback.matcher(Files.readString(log)).find(), "no PUBACK from the bridge:\n" + Files.readString(log));
        }
    }

    /**
     * counter registers a zero counter when none exists, so this can wait on counters that are not
     * created yet. It needs an exact match: a count already past the expected value fails after
     * the full 10 seconds of 20 ms polling.
     */
    static void awaitCount(final MetricRegistry registry, final String name, final long expected) throws InterruptedException {
        final long end = System.nanoTime() + 10_000_000_000L;
        while (registry.counter(name).getCount() != expected && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, registry.counter(name).getCount(), name);
    }
}
