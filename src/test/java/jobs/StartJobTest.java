/*
 * Three startup cases. A configuration with environment placeholders starts and forwards. An
 * invalid one is refused with all of its errors in one message. A missing config file is refused
 * with its absolute path in the refusal.
 */
package jobs;

import static jobs.LifecycleJobSupport.assertForwarded;
import static jobs.LifecycleJobSupport.connectedIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 1: conf/config.xml is read, ${NAME} placeholders resolved and validated; bad or missing files refuse startup. */
class StartJobTest {

    @Test
    void configWithEnvPlaceholdersStartsAndBridges() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "out/#")) {
            // The bridge name and host become placeholders; the test expects BRIDGE_TEST_NAME to
            // resolve to env-bridge and BRIDGE_TEST_HOST to reach the broker, so both variables
            // must be set for the run.
            final String bridge = bridge("${BRIDGE_TEST_NAME}", mosquitto.port, "", topic("out/#", "PUB", ""), "")
                    .replace("<host>127.0.0.1</host>", "<host>${BRIDGE_TEST_HOST}</host>");
            try (TestHost host = TestHost.start(config(bridge, ""))) {
                assertNull(host.refusal);
                assertForwarded(host, remote, "out/start", "hello");
                final Set<String> ids = connectedIds(host, "env-bridge");
                assertEquals(1, ids.size(), "connect counters of env-bridge: " + ids);
                // Exactly one client of env-bridge connected, and its id begins with the resolved
                // bridge name followed by "-0-".
                assertTrue(ids.iterator().next().startsWith("env-bridge-0-"), ids.toString());
            }
        }
    }

    @Test
    void invalidConfigIsRefusedWithEveryError() throws Exception {
        // Two errors at once: a bridge name with a dot and a negative keep-alive; both must be in
        // the same refusal.
        final String bridge = bridge("bad.name", Mosquitto.freePort(),
                "<mqtt><keep-alive>-1</keep-alive></mqtt>", topic("out/#", "PUB", ""), "");
        try (TestHost host = TestHost.start(config(bridge, ""))) {
            assertNotNull(host.refusal);
            assertTrue(host.refusal.contains("Bridge name is only allowed to contain"), host.refusal);
            assertTrue(host.refusal.contains("Only positive numeric values are allowed for <keepalive>. Found: -1"), host.refusal);
        }
    }

    @Test
    void missingConfigIsRefusedNamingTheFile(@TempDir final Path home) {
        // The empty temporary home has no conf/config.xml, so the refusal must name that path in
        // absolute form.
        try (TestHost host = TestHost.start("local-client", home)) {
            assertNotNull(host.refusal);
            assertTrue(host.refusal.contains(home.resolve("conf").resolve("config.xml").toAbsolutePath().toString()), host.refusal);
        }
    }
}
