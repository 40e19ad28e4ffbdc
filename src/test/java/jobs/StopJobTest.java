/*
 * Checks that stopping the host ends both bridge directions. The bridge uses a fixed client id, so
 * the mosquitto log lines and a later session probe can refer to it. After both directions are
 * shown to work, the host is stopped, and the log must show UNSUBSCRIBE and DISCONNECT. Publishes
 * in either direction must no longer pass. Finally a connect with the same id and without clean
 * start must find no session left.
 */
package jobs;

import static jobs.LifecycleJobSupport.LOG_ALL;
import static jobs.LifecycleJobSupport.assertForwarded;
import static jobs.LifecycleJobSupport.local;
import static jobs.LifecycleJobSupport.log;
import static jobs.LifecycleJobSupport.payload;
import static jobs.LifecycleJobSupport.pollLocal;
import static jobs.LifecycleJobSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 14: stop removes the consumers and the remote subscriptions and disconnects the clients with session expiry 0. */
class StopJobTest {

    private static final String CLIENT_ID = "stopping-bridge-client";

    @Test
    void stopTearsDownBothDirections() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start(LOG_ALL);
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "out/#")) {
            // session expiry and clean start keep their defaults (3600 s, false): only the stop can drop the session
            final String remoteExtra = "<authentication><mqtt-simple-authentication><client-identifier>" + CLIENT_ID
                    + "</client-identifier></mqtt-simple-authentication></authentication>";
            // Created outside the try-with-resources so that it can still be used after it is
            // closed, for the publishes after the stop.
            final TestHost host = TestHost.start(config(bridge("stopping", mosquitto.port, remoteExtra,
                    topic("out/#", "PUB", "") + topic("in/#", "SUB", ""), ""), ""));
            try (host) {
                assertNull(host.refusal);
                assertForwarded(host, remote, "out/before", "before");
                // Waits for the SUBACK so that the remote publish of in/before has a subscriber.
                assertTrue(waitFor(10, () -> log(mosquitto).contains("Sending SUBACK to " + CLIENT_ID)), () -> log(mosquitto));
                remote.publish("in/before", "before", 1, false);
                final PublishPacket in = pollLocal(host, 10);
                assertNotNull(in, "the SUB direction did not work before the stop");
                assertEquals("in/before", in.getTopic());

                final long start = System.nanoTime();
                host.host.stop();
                // The stop must finish within 5 seconds.
                assertTrue(System.nanoTime() - start < 5_000_000_000L, "stop took too long");
            }
            // Read after the host is closed, so the unsubscribe and disconnect are already logged.
            final String log = log(mosquitto);
            assertTrue(log.contains("Received UNSUBSCRIBE from " + CLIENT_ID), log);
            assertTrue(log.contains("Received DISCONNECT from " + CLIENT_ID), log);

            // Goes through the stopped host; neither this nor the remote publish may arrive within
            // the one-second polls.
            host.host.publish(local("out/after", "after"));
            remote.publish("in/after", "after", 1, false);
            assertNull(remote.poll(1), "forwarded after the stop");
            final PublishPacket after = pollLocal(host, 1);
            assertNull(after, "received after the stop: " + (after == null ? "" : after.getTopic() + " " + payload(after)));

            // the DISCONNECT set the session expiry to 0: the broker kept no session for the client id
            final MqttClient probe = new MqttClient(mosquitto.uri(), CLIENT_ID, new MemoryPersistence());
            final MqttConnectionOptions options = new MqttConnectionOptions();
            // Without clean start the broker resumes any stored session and reports it with the
            // session-present flag; expiry 0 keeps the probe from leaving a session of its own.
            options.setCleanStart(false);
            options.setSessionExpiryInterval(0L);
            final boolean sessionPresent;
            try {
                sessionPresent = probe.connectWithResult(options).getSessionPresent();
                probe.disconnect();
            } finally {
                // Closed in finally so that the client is released even when the connect throws.
                probe.close();
            }
            assertFalse(sessionPresent, "the session outlived the stop");
        }
    }
}
