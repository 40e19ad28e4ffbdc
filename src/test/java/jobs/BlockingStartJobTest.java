/*
 * Starts a host whose bridge points at a port with no broker and checks how start-up behaves. With
 * blocking-start on and a limit of one reconnect two seconds apart, the start is refused after
 * about two seconds. Without it, the start returns at once, and the bridge connects and forwards
 * once a broker is started later on that port.
 */
package jobs;

import static jobs.LifecycleJobSupport.assertForwarded;
import static jobs.LifecycleJobSupport.connectedIds;
import static jobs.LifecycleJobSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import org.junit.jupiter.api.Test;

import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 10: a blocking start waits for the connections and fails after the configured reconnects; otherwise start goes on. */
class BlockingStartJobTest {

    @Test
    void blockingStartFailsAfterTheConfiguredReconnects() throws Exception {
        final String bridge = bridge("blocking", Mosquitto.freePort(), "", topic("out/#", "PUB", ""), "");
        // one reconnect, 2 s after the failed first attempt (the client's own first back-off would be 1 s)
        final String internal = "<internal>" + option("blocking-start", "true")
                + option("blocking-start.bridge-client.reconnects-attempts", "1")
                + option("blocking-start.bridge-client.delay-between-reconnect", "2") + "</internal>";
        final long start = System.nanoTime();
        try (TestHost host = TestHost.start(config(bridge, internal))) {
            final long millis = (System.nanoTime() - start) / 1_000_000;
            assertNotNull(host.refusal);
            // The window allows for timing jitter: the lower bound of 1900 ms shows the 2 s delay
            // was waited, and the upper bound of 6000 ms shows the client gave up rather than
            // retrying on.
            assertTrue(millis >= 1900 && millis < 6000, "refused after " + millis + " ms");
        }
    }

    @Test
    void nonBlockingStartGoesOnAndConnectsLater() throws Exception {
        final int port = Mosquitto.freePort();
        final long start = System.nanoTime();
        try (TestHost host = TestHost.start(config(bridge("later", port, "", topic("out/#", "PUB", ""), ""), ""))) {
            assertNull(host.refusal);
            // Five seconds is the bound that tells a start that went on from one that waited for
            // the unreachable broker.
            assertTrue(System.nanoTime() - start < 5_000_000_000L, "the start waited for the remote broker");
            try (Mosquitto mosquitto = Mosquitto.start(port);
                 RemoteClient remote = new RemoteClient(mosquitto.uri(), "out/#")) {
                // Gives the bridge time to reach the newly started broker through its unlimited
                // reconnects.
                assertTrue(waitFor(20, () -> !connectedIds(host, "later").isEmpty()), "the bridge did not connect");
                assertForwarded(host, remote, "out/later", "late");
            }
        }
    }

    private static String option(final String key, final String value) {
        return "<option><key>" + key + "</key><value>" + value + "</value></option>";
    }
}
