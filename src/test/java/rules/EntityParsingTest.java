/*
 * Checks how configuration XML becomes entity objects: message-log settings, general and
 * per-bridge internal options, loop prevention, the TLS text form, ports, environment placeholders
 * and the dropping of disabled bridges. Small helpers wrap XML fragments in the elements each
 * section expects and hand them to Configs. Configs builds the entities that the assertions read.
 * The tests pin down the defaults for missing and malformed values as well as the parsed values.
 */
package rules;

import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.extensions.bridge.configuration.entity.GeneralInternalEntity;
import com.hivemq.extensions.bridge.configuration.entity.MessageLogEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.LogLevel;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttPacket;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rules.Configs.bridge;
import static rules.Configs.topic;

class EntityParsingTest {

    /**
     * Shared PUB topic on a/# with no extra elements, given to each bridge built by the helpers
     * below.
     */
    private static final String PUB = topic("PUB", "a/#", "");

    /**
     * Wraps level and packets in an enabled message-log element, parses the result as a whole
     * configuration and returns only its message log entity.
     */
    private static MessageLogEntity log(final String level, final String packets) {
        return Configs.parse("<message-log><enabled>true</enabled><log-level>" + level + "</log-level><mqtt-packets>"
                + packets + "</mqtt-packets></message-log>").getMessageLogEntity();
    }

    /**
     * Arguments are read as key, value pairs, and an odd count throws
     * ArrayIndexOutOfBoundsException when the last key is read. For example, options("x", "1")
     * gives an internal element holding one option with key x and value 1.
     */
    private static String options(final String... keyValues) {
        final StringBuilder xml = new StringBuilder("<internal>");
        for (int i = 0; i < keyValues.length; i += 2) {
            xml.append("<option><key>").append(keyValues[i]).append("</key><value>").append(keyValues[i + 1]).append("</value></option>");
        }
        return xml.append("</internal>").toString();
    }

    /**
     * The statics go inside connection/static of a bridge with the given name that carries the PUB
     * topic, and Configs.single returns that bridge.
     */
    private static BridgeEntity withStatic(final String name, final String statics) {
        return Configs.single(bridge(name, "<connection><static>" + statics + "</static></connection>", PUB));
    }

    @Test
    void messageLog() {
        // Packet names may be separated by a space or a comma, and they use hyphens where the enum
        // constants use underscores, as the SUBSCRIBE,INCOMING-PUBLISH case below shows.
        final MessageLogEntity log = log("WARN", "CONNECT OUTGOING-PUBLISH");
        assertTrue(log.isEnabled());
        assertEquals(LogLevel.WARN, log.getLogLevelEnum());
        assertEquals(EnumSet.of(MqttPacket.CONNECT, MqttPacket.OUTGOING_PUBLISH), log.getMqttPacketsSet());
        assertEquals(EnumSet.of(MqttPacket.SUBSCRIBE, MqttPacket.INCOMING_PUBLISH), log("ERROR", "SUBSCRIBE,INCOMING-PUBLISH").getMqttPacketsSet());
        assertEquals(LogLevel.NONE, log("info", "").getLogLevelEnum(), "levels are exact");
        // An empty packet list gives the set holding only NONE, not an empty set.
        assertEquals(Set.of(MqttPacket.NONE), log("", "").getMqttPacketsSet());
        // With no message-log element the entity still exists, disabled and at level NONE.
        final MessageLogEntity absent = Configs.parse("").getMessageLogEntity();
        assertFalse(absent.isEnabled());
        assertEquals(LogLevel.NONE, absent.getLogLevelEnum());
    }

    @Test
    void generalOptions() {
        // blocking-start accepts TRUE in upper case, and the two numeric options are read as plain
        // integers.
        final GeneralInternalEntity set = Configs.parse(options("blocking-start", "TRUE",
                "blocking-start.bridge-client.reconnects-attempts", "5",
                "blocking-start.bridge-client.delay-between-reconnect", "7")).getGeneralInternalEntity();
        assertTrue(set.isBlockingStart());
        assertEquals(5, set.blockingStartMaxReconnectAttempts());
        assertEquals(7, set.blockingStartReconnectDelay());

        // Values that cannot be parsed do not fail the load: yes counts as false, and both many
        // and 2s fall back to the defaults of 9 attempts and a delay of 20.
        final GeneralInternalEntity bad = Configs.parse(options("blocking-start", "yes",
                "blocking-start.bridge-client.reconnects-attempts", "many",
                "blocking-start.bridge-client.delay-between-reconnect", "2s")).getGeneralInternalEntity();
        assertFalse(bad.isBlockingStart());
        assertEquals(9, bad.blockingStartMaxReconnectAttempts());
        assertEquals(20, bad.blockingStartReconnectDelay());

        // An empty configuration gives the same defaults as malformed values.
        final GeneralInternalEntity none = Configs.parse("").getGeneralInternalEntity();
        assertFalse(none.isBlockingStart());
        assertEquals(9, none.blockingStartMaxReconnectAttempts());
        assertEquals(20, none.blockingStartReconnectDelay());
    }

    @Test
    void bridgeOptions() {
        // The internal element is spliced in just before the closing bridge tag, so it sits inside
        // the bridge and not at top level.
        final BridgeEntity set = Configs.single(bridge("b", "", PUB).replace("</bridge>",
                options("max-client-count", "3", "outbound-retained-publish-rate-limit", "7") + "</bridge>"));
        assertEquals(3, set.getInternalEntity().getMaxClientAmount());
        assertEquals(7, set.getInternalEntity().getRetainedPublishRateMaximum());
        // An unknown key is ignored. max-client-count then defaults to 1, and the retained publish
        // rate limit stays null.
        final BridgeEntity other = Configs.single(bridge("b", "", PUB).replace("</bridge>", options("x", "1") + "</bridge>"));
        assertEquals(1, other.getInternalEntity().getMaxClientAmount());
        assertNull(other.getInternalEntity().getRetainedPublishRateMaximum());
    }

    @Test
    void loopPrevention() {
        // Without a loop-prevention element, loop prevention is enabled with a hop count limit of
        // 1. The second case shows that both values can be overridden.
        final BridgeEntity absent = Configs.single("", PUB);
        assertTrue(absent.getLoopPreventionEntity().isEnabled());
        assertEquals(1, absent.getLoopPreventionEntity().getHopCountLimit());
        final BridgeEntity set = Configs.single(bridge("b", "", PUB).replace("</bridge>",
                "<loop-prevention><enabled>false</enabled><hop-count-limit>3</hop-count-limit></loop-prevention></bridge>"));
        assertFalse(set.getLoopPreventionEntity().isEnabled());
        assertEquals(3, set.getLoopPreventionEntity().getHopCountLimit());
    }

    @Test
    void tlsTextFormLeavesOutPasswords() {
        final String text = Configs.single("<tls><enabled>true</enabled><keystore><path>k.jks</path><password>store-secret</password>"
                + "<private-key-password>key-secret</private-key-password></keystore></tls>", PUB).getRemoteBrokerEntity().getTlsEntity().toString();
        // Both passwords contain the text secret, so one check shows that neither the store
        // password nor the private-key password appears in toString, while the keystore path does.
        assertTrue(text.contains("k.jks"), text);
        assertFalse(text.contains("secret"), text);
    }

    @Test
    void port() {
        // The port defaults to 1883 when it is missing and also when its text is not a number,
        // such as 88x.
        assertEquals(1883, withStatic("b", "<host>h</host>").getRemoteBrokerEntity().getConnectionEntity().getPort());
        assertEquals(8883, withStatic("b", "<host>h</host><port>8883</port>").getRemoteBrokerEntity().getConnectionEntity().getPort());
        assertEquals(1883, withStatic("b", "<host>h</host><port>88x</port>").getRemoteBrokerEntity().getConnectionEntity().getPort());
    }

    /** The surefire configuration sets BRIDGE_TEST_HOST, BRIDGE_TEST_NAME and BRIDGE_TEST_PORT. */
    @Test
    void environmentPlaceholders() {
        // A placeholder is replaced inside a longer string too: pre- plus the variable's value
        // gives pre-env-bridge. The substituted port text 1884 is then parsed as a number.
        final BridgeEntity set = withStatic("pre-${BRIDGE_TEST_NAME}",
                "<host>${BRIDGE_TEST_HOST}</host><port>${BRIDGE_TEST_PORT}</port>");
        assertEquals("pre-env-bridge", set.getName());
        assertEquals("127.0.0.1", set.getRemoteBrokerEntity().getConnectionEntity().getHost());
        assertEquals(1884, set.getRemoteBrokerEntity().getConnectionEntity().getPort());

        // An unset variable leaves the placeholder text as written. The port text is then not a
        // number and falls back to 1883.
        final BridgeEntity unset = withStatic("${BRIDGE_TEST_UNSET_X}",
                "<host>h-${BRIDGE_TEST_UNSET_X}</host><port>${BRIDGE_TEST_UNSET_X}</port>");
        assertEquals("${BRIDGE_TEST_UNSET_X}", unset.getName());
        assertEquals("h-${BRIDGE_TEST_UNSET_X}", unset.getRemoteBrokerEntity().getConnectionEntity().getHost());
        assertEquals(1883, unset.getRemoteBrokerEntity().getConnectionEntity().getPort());
    }

    @Test
    void disabledBridgesDropped() {
        // Only an explicit enabled false removes a bridge. A bridge with no enabled element is
        // kept, and the remaining bridges keep their order.
        final BridgeExtensionConfigEntity config = Configs.bridges(
                bridge("off", "", PUB).replace("<bridge>", "<bridge><enabled>false</enabled>"),
                bridge("on", "", PUB),
                bridge("default", "", PUB));
        assertEquals(List.of("on", "default"), config.getBridgeEntities().stream().map(BridgeEntity::getName).toList());
    }
}
