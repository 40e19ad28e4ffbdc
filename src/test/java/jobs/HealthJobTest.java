/*
 * Starts a host with two bridges or with none and reads the configuration component of the health
 * callback. With bridges it is UP and reports their count. With an empty bridge list it is
 * DEGRADED with a count of zero. In both cases the start is not refused.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;
import com.hivemq.platform.sdk.api.services.health.api.HealthStatus;

import org.junit.jupiter.api.Test;
import testing.Mosquitto;
import testing.TestHost;

/** Job 13: the health callback reports component "configuration" with the number of bridges. */
class HealthJobTest {

    @Test
    void upWithBridgeCount() throws Exception {
        // Both bridges point at one broker, one per direction; the reported count is of bridges,
        // not of topics or clients.
        try (Mosquitto mosquitto = Mosquitto.start();
             TestHost test = TestHost.start(config(
                     bridge("b1", mosquitto.port, "", topic("in/#", "SUB", ""), "")
                             + bridge("b2", mosquitto.port, "", topic("out/#", "PUB", ""), ""), ""))) {
            assertNull(test.refusal);
            final HealthComponent configuration = test.host.health().get("configuration");
            assertNotNull(configuration, "no configuration component in " + test.host.health());
            assertEquals(HealthStatus.UP, configuration.getStatus());
            assertEquals(2, configuration.getDetails().get("bridges-count"));
        }
    }

    @Test
    void degradedWithoutBridges() throws Exception {
        // config("", "") yields a configuration with no bridges and no internal options.
        try (TestHost test = TestHost.start(config("", ""))) {
            assertNull(test.refusal);
            final HealthComponent configuration = test.host.health().get("configuration");
            assertNotNull(configuration, "no configuration component in " + test.host.health());
            assertEquals(HealthStatus.DEGRADED, configuration.getStatus());
            assertEquals(0, configuration.getDetails().get("bridges-count"));
        }
    }
}
