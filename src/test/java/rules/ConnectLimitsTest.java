/*
 * Checks that the keep-alive and send-maximum limiters adjust a client CONNECT builder by MQTT
 * version and remote vendor. Each row builds a one-bridge configuration from XML and passes it
 * with a fresh MQTT 3 or MQTT 5 builder to the limiter. The test then builds the message and
 * compares the value it reads back.
 */
package rules;

import bridge.client.BridgeKeepAliveLimiter;
import bridge.client.BridgeSendMaximumLimiter;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3Connect;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectRestrictions;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectRestrictionsBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictions;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictionsBuilder;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Keep-alive and send-maximum limits, read back from the CONNECT the client builds. */
class ConnectLimitsTest {

    /** vendor "-" means no distribution element. */
    private static BridgeEntity bridge(final String vendor, final String mqtt) {
        final String distribution = vendor.equals("-") ? "" : "<distribution><vendor>" + vendor + "</vendor></distribution>";
        return Configs.single(distribution + "<mqtt>" + mqtt + "</mqtt>", Configs.topic("PUB", "a", ""));
    }

    /**
     * Rows read as version, vendor, configured, expected. For MQTT 3 the AWS window is 30 to 1200
     * and the AZURE window is 30 to 1176, and a value outside it becomes 60, so 3, AWS, 1201 gives
     * 60. With no vendor only values above 65535 fall back to 60. The MQTT 5 rows show that the
     * vendor windows are not applied there.
     */
    @ParameterizedTest(name = "MQTT {0}, {1}: keep-alive {2} -> {3}")
    @CsvSource({
            "3, AWS, 1200, 1200", "3, AWS, 1201, 60", "3, AWS, 30, 30", "3, AWS, 29, 60",
            "3, AZURE, 1176, 1176", "3, AZURE, 1177, 60", "3, AZURE, 30, 30", "3, AZURE, 29, 60",
            "3, -, 65535, 65535", "3, -, 65536, 60", "3, -, 5, 5",
            "5, AWS, 1201, 1201", "5, AZURE, 29, 29", "5, -, 65535, 65535", "5, -, 65536, 60"})
    void keepAlive(final int version, final String vendor, final int configured, final int expected) {
        final BridgeEntity bridge = bridge(vendor, "<keep-alive>" + configured + "</keep-alive>");
        final int actual;
        if (version == 3) {
            // The configured value goes into both the bridge XML and the builder, so these rows
            // pass whether the limiter reads the bridge or keeps an in-range builder value.
            final Mqtt3ConnectBuilder builder = Mqtt3Connect.builder().keepAlive(configured);
            BridgeKeepAliveLimiter.applyKeepAliveLimits(bridge, builder);
            actual = builder.build().getKeepAlive();
        } else {
            final Mqtt5ConnectBuilder builder = Mqtt5Connect.builder().keepAlive(configured);
            BridgeKeepAliveLimiter.applyKeepAliveLimits(bridge, builder);
            actual = builder.build().getKeepAlive();
        }
        assertEquals(expected, actual);
    }

    /** expected 0: no send maximum set. */
    @ParameterizedTest(name = "MQTT {0}, {1}: send-maximum {2} -> {3}")
    @CsvSource({
            "3, AWS, 100, 100", "3, AWS, 1, 1", "3, AWS, 101, 100", "3, AWS, 0, 100",
            "3, -, 0, 0", "3, -, 65534, 65534", "3, -, 65536, 0",
            "5, AWS, 101, 101", "5, -, 0, 0", "5, -, 65534, 65534", "5, -, 65536, 0"})
    void sendMaximum(final int version, final String vendor, final int configured, final int expected) {
        // For MQTT 3 with AWS the send maximum is held to 1..100: 101 is cut to 100 and 0 is
        // raised to 100. Without a vendor, 0 and 65536 leave it unset and 65534 passes through.
        // MQTT 5 keeps AWS values above 100.
        final BridgeEntity bridge = bridge(vendor, "<flow-control><send-maximum>" + configured + "</send-maximum></flow-control>");
        final int actual;
        if (version == 3) {
            // The restrictions builder starts empty, so any non-zero result was put there by
            // applySendMaximum.
            final Mqtt3ConnectRestrictionsBuilder builder = Mqtt3ConnectRestrictions.builder();
            BridgeSendMaximumLimiter.applySendMaximum(bridge, builder);
            actual = builder.build().getSendMaximum();
        } else {
            final Mqtt5ConnectRestrictionsBuilder builder = Mqtt5ConnectRestrictions.builder();
            BridgeSendMaximumLimiter.applySendMaximum(bridge, builder);
            actual = builder.build().getSendMaximum();
        }
        assertEquals(expected, actual);
    }
}
