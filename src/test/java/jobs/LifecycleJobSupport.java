/*
 * Static helpers for the lifecycle job tests. They build local QoS 1 publishes and check that a
 * remote client gets them, poll the host's queue of received packets, and wait on a condition.
 * They also read counters from the host's metric registry and read the mosquitto log file. The
 * client-id helpers pick ids out of counter names of the form prefix, bridge name, client id,
 * event, ".count".
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.codahale.metrics.Counter;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.publish.Publish;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Helpers of the start, licence, connect, TLS/WebSocket, blocking-start and stop job tests. */
final class LifecycleJobSupport {

    /**
     * A mosquitto config line that logs every event, so the log holds the packet lines that the
     * tests search for, such as SUBACK, UNSUBSCRIBE and DISCONNECT.
     */
    static final String LOG_ALL = "log_type all";
    /** Started as root, mosquitto stays root so that it can read files in the tests' private folders (else no effect). */
    static final String STAY_ROOT = "user root";

    /**
     * Only static members; no instances.
     */
    private LifecycleJobSupport() {
    }

    static Publish local(final String topic, final String payload) {
        return Builders.publish().topic(topic).qos(Qos.AT_LEAST_ONCE)
                .payload(ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8))).build();
    }

    /** Publishes locally and asserts that the remote client gets it on the same topic. */
    static void assertForwarded(final TestHost host, final RemoteClient remote, final String topic, final String payload)
            throws InterruptedException {
        host.host.publish(local(topic, payload));
        // A null result means nothing arrived before the timeout, and the assertion then names the
        // topic.
        final RemoteClient.Received received = remote.poll(10);
        assertNotNull(received, "no message on the remote broker for " + topic);
        assertEquals(topic, received.topic());
        assertEquals(payload, received.payload());
    }

    static String payload(final PublishPacket packet) {
        // Decodes a duplicate so the packet's own buffer position is not moved; a packet without a
        // payload gives "".
        return packet.getPayload().map(b -> StandardCharsets.UTF_8.decode(b.duplicate()).toString()).orElse("");
    }

    static PublishPacket pollLocal(final TestHost host, final long seconds) throws InterruptedException {
        // Returns null when no packet arrives within the given seconds.
        return host.host.received().poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * Checks the condition before each 50 ms sleep, so a condition that is already true returns at
     * once. It returns false only after the deadline has passed.
     */
    static boolean waitFor(final long seconds, final BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    static long count(final TestHost host, final String name) {
        final Counter counter = host.host.metricRegistry().getCounters().get(name);
        // A counter that was never registered counts as 0; getCounters does not create one.
        return counter == null ? 0 : counter.getCount();
    }

    /** The client ids of a bridge's connect counters with a count above zero. */
    static Set<String> connectedIds(final TestHost host, final String bridge) {
        return clientIds(host, bridge, "connect");
    }

    /** The client ids of a bridge's per-client counters of the event (connect, disconnect, ...) above zero. */
    static Set<String> clientIds(final TestHost host, final String bridge, final String event) {
        // For bridge "env-bridge" and event "connect", the name
        // "com.hivemq.bridge-extension.env-bridge.env-bridge-0-x.connect.count" gives the id
        // "env-bridge-0-x".
        final String prefix = "com.hivemq.bridge-extension." + bridge + ".";
        final String suffix = "." + event + ".count";
        // A TreeSet keeps the ids sorted and without duplicates.
        final Set<String> ids = new TreeSet<>();
        host.host.metricRegistry().getCounters().forEach((name, counter) -> {
            if (name.startsWith(prefix) && name.endsWith(suffix) && counter.getCount() > 0) {
                ids.add(name.substring(prefix.length(), name.length() - suffix.length()));
            }
        });
        return ids;
    }

    static String log(final Mosquitto mosquitto) {
        try {
            return Files.readString(mosquitto.dir.resolve("mosquitto.log"));
        } catch (final IOException e) {
            // Wrapped in an unchecked exception so that the method can be used inside lambdas such
            // as the BooleanSupplier passed to waitFor.
            throw new UncheckedIOException(e);
        }
    }
}
