/*
 * Runs one excluded and one forwarded local publish and one remote publish through bridge b, then
 * checks the counters in the host's metric registry. The counters are checked both in total and
 * per bridge client. The per-client names are built from the bridge name and a client id made of
 * "b-0-" plus the id read from the host home's client-id file. Counters that may still be changing
 * are awaited, while the rest are read once. The failure and loop-drop counters must stay at 0.
 */
package jobs;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.services.builder.Builders;

import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 12: connects, publishes, subscriptions, subscribed messages and excludes are counted in the host's registry. */
class MetricsJobTest {

    private static final String PREFIX = "com.hivemq.bridge-extension.";

    @Test
    void roundTripIsCounted() throws Exception {
        // The publish on out/skip/x is expected to be excluded and counted once.
        final String topics = topic("in/#", "SUB", "") + topic("out/#", "PUB", "<exclude>out/skip/#</exclude>");
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "out/#");
             TestHost test = TestHost.start(config(bridge("b", mosquitto.port, "", topics, ""), ""))) {
            assertNull(test.refusal);
            final MetricRegistry registry = test.host.metricRegistry();
            // The trimmed content of the host's client-id file completes the bridge client id used
            // in the per-client counter names.
            final String client = "b-0-" + Files.readString(test.home.resolve("client-id")).trim();
            RemoteToLocalJobTest.awaitCount(registry, PREFIX + "total.subscribe.count", 1);

            test.host.publish(Builders.publish().topic("out/skip/x").payload(ByteBuffer.wrap(new byte[] {1})).qos(Qos.AT_LEAST_ONCE).build());
            test.host.publish(Builders.publish().topic("out/x").payload(ByteBuffer.wrap(new byte[] {1})).qos(Qos.AT_LEAST_ONCE).build());
            // Waiting for the forwarded message also means the earlier excluded publish has been
            // handled before the counters are read.
            assertNotNull(remote.poll(10), "local publish not forwarded");
            remote.publish("in/y", "y", 1, false);
            assertNotNull(test.host.received().poll(10, SECONDS), "remote publish not forwarded");

            RemoteToLocalJobTest.awaitCount(registry, PREFIX + "total.publish.count", 1);
            RemoteToLocalJobTest.awaitCount(registry, PREFIX + "b." + client + ".publish.count", 1);
            RemoteToLocalJobTest.awaitCount(registry, PREFIX + "total.subscribed-message.count", 1);
            RemoteToLocalJobTest.awaitCount(registry, PREFIX + "b." + client + ".subscribed-message.count", 1);
            // Read once: connect and subscribe are done, since a subscription was awaited above.
            assertEquals(1, registry.counter(PREFIX + "total.connect.count").getCount());
            assertEquals(1, registry.counter(PREFIX + "b." + client + ".connect.count").getCount());
            assertEquals(1, registry.counter(PREFIX + "b." + client + ".subscribe.count").getCount());
            assertEquals(1, registry.counter(PREFIX + "total.exclude.count").getCount());
            assertEquals(1, registry.counter(PREFIX + "b.exclude.count").getCount());
            // counter creates a zero counter when none exists, so these checks also pass for
            // counters that were never registered.
            assertEquals(0, registry.counter(PREFIX + "total.publish-failed.count").getCount());
            assertEquals(0, registry.counter(PREFIX + "total.loop-prevention.publish-dropped.count").getCount());
            if ("true".equals(System.getenv("HIVEMQ_INTERNAL_ANALYTIC_METRICS"))) {
                // analytics counters exist only when the variable is set for the test run
                RemoteToLocalJobTest.awaitCount(registry, "com.hivemq.extensions.bridge.messages.outgoing.total", 1);
                RemoteToLocalJobTest.awaitCount(registry, "com.hivemq.extensions.bridge.messages.incoming.total", 1);
            }
        }
    }
}
