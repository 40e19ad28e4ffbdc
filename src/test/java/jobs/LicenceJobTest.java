/*
 * Starts the test host with two bridges, each with one SUB and one PUB topic, so the configuration
 * holds two topics of each mode. The test expects startup to be refused with one limit message per
 * mode. No broker is started on the shared port.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import org.junit.jupiter.api.Test;

import testing.Mosquitto;
import testing.TestHost;

/** Job 2: the STARTER licence allows one SUB and one PUB topic in all; more refuse startup. */
class LicenceJobTest {

    @Test
    void moreTopicsThanTheLicenceAllowsRefuseStartup() throws Exception {
        final int port = Mosquitto.freePort();
        final String bridges = bridge("first", port, "", topic("a/#", "SUB", "") + topic("b/#", "PUB", ""), "")
                + bridge("second", port, "", topic("c/#", "SUB", "") + topic("d/#", "PUB", ""), "");
        try (TestHost host = TestHost.start(config(bridges, ""))) {
            assertNotNull(host.refusal);
            // Both limit messages must be in the same refusal text, so the check reports every
            // exceeded mode rather than stopping at the first one.
            assertTrue(host.refusal.contains(
                    "Exceeded HiveMQ license limit: Configured 2 <topic> with <mode>SUB</mode>, maximum is 1."), host.refusal);
            assertTrue(host.refusal.contains(
                    "Exceeded HiveMQ license limit: Configured 2 <topic> with <mode>PUB</mode>, maximum is 1."), host.refusal);
        }
    }
}
