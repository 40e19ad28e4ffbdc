/*
 * Unit tests for BridgeConfigValidator. It is fed entities parsed from XML snippets built by
 * Configs, under a STARTER licence whose feature gates always return the caller's default. Each
 * test either asserts success or checks that the single error text contains the expected lines.
 * That text begins with a fixed header and lists each problem on a tab-dash line, so the
 * assertions match substrings that include those prefixes. Under these defaults the licence allows
 * one SUB topic and one PUB topic in total across all bridges.
 */
package rules;

import bridge.config.validation.BridgeConfigValidator;
import com.hivemq.commons.result.VoidResult;
import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.platform.sdk.api.services.licensing.ExtensionFeatureGates;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rules.Configs.bridge;
import static rules.Configs.bridges;
import static rules.Configs.topic;

class BridgeConfigValidatorTest {

    /** STARTER with no feature gates: the code's defaults apply. */
    private static final PlatformLicenseInformation STARTER = new PlatformLicenseInformation() {
        public LicenseEdition getEdition() {
            return LicenseEdition.STARTER;
        }

        public ExtensionFeatureGates getExtensionFeatureGates() {
            // Every gate lookup returns the default passed in, so limits fall back to the
            // validator's own defaults.
            return (key, defaultValue) -> defaultValue;
        }
    };

    /**
     * One PUB and one SUB topic on different filters; used together they stay inside the
     * one-per-mode limit.
     */
    private static final String PUB = topic("PUB", "a/#", "");
    private static final String SUB = topic("SUB", "s/#", "");

    private static VoidResult validate(final String... bridgeXml) {
        // A new validator per call, so no state carries over between validations.
        return new BridgeConfigValidator(STARTER).validate(bridges(bridgeXml));
    }

    /**
     * Asserts failure and returns the joined error text for substring checks.
     */
    private static String errors(final String... bridgeXml) {
        final VoidResult result = validate(bridgeXml);
        assertFalse(result.isSuccess(), "expected a failure");
        assertNotNull(result.getError());
        return result.getError();
    }

    private static void assertValid(final String... bridgeXml) {
        final VoidResult result = validate(bridgeXml);
        // The supplier builds the message from the error only when the assertion fails.
        assertTrue(result.isSuccess(), result::getError);
    }

    private static void assertHas(final String text, final String... parts) {
        for (final String part : parts) {
            // Reports the first missing part together with the whole text.
            assertTrue(text.contains(part), () -> "missing '" + part + "' in:\n" + text);
        }
    }

    @Test
    void bridgeNames_andAllErrorsListedInOneText() {
        // Four bridges: one with no name element, two named twin (one with empty topics), and one
        // with an invalid name and empty topics. Every error must appear in the one text.
        final String text = errors(
                bridge(null, "", PUB),
                bridge("twin", "", SUB),
                bridge("twin", "", ""),
                bridge("bad name!", "", ""));
        // The header begins the text, so each error follows it on its own line.
        assertTrue(text.startsWith("of the following errors:\n"), text);
        assertHas(text,
                "\t- Bridge name is missing or contains an invalid value. Found: 'null'\n",
                "\t- Duplicate Bridge name 'twin'\n",
                "\t- Bridge name is only allowed to contain: \"[a-z]|[A-Z]|[0-9]|-|_\". Found: 'bad name!'\n",
                "\t- Topics are missing for bridge 'twin'.\n");
        // Splitting on the phrase and subtracting one counts its occurrences: one occurrence gives
        // two pieces, so a name used twice is reported once.
        assertEquals(1, text.split("Duplicate Bridge name").length - 1, text);
    }

    @Test
    void nullConfigurationFails() {
        assertFalse(new BridgeConfigValidator(STARTER).validate(null).isSuccess());
    }

    @Test
    void topics() {
        // An empty filter, a # that is not the last level, and the same PUB filter twice are each
        // rejected.
        assertHas(errors(bridge("b", "", topic("PUB", "", ""))), "Topic filter for bridge 'b' is missing.");
        assertHas(errors(bridge("b", "", topic("PUB", "a/#/b", ""))), "\t- [local] Topic filter [a/#/b]");
        assertHas(errors(bridge("b", "", PUB + PUB)), "Multiple identical topic filters were defined. \"a/#\":PUB already exists.");
        // the same filter once per direction is allowed, and one SUB plus one PUB is within the licence
        assertValid(bridge("b", "", topic("PUB", "x/#", "") + topic("SUB", "x/#", "")));
    }

    @Test
    void bridgeWithoutTopicsElementIsReportedNotThrown() {
        // The check for a missing topics element must report an error rather than throw, for the
        // default remote, MQTT 3, AWS and Azure alike.
        for (final String remote : new String[]{"", "<mqtt><version>3</version></mqtt>",
                "<distribution><vendor>AWS</vendor></distribution>", "<distribution><vendor>AZURE</vendor></distribution>"}) {
            assertHas(errors(bridge("b", remote, null)), "Topics are missing for bridge 'b'.");
        }
    }

    @Test
    void bridgeWithoutMqttEntityIsReportedNotThrown() {
        final BridgeExtensionConfigEntity config = bridges(bridge("b", "", PUB));
        // Nulled after parsing, so the validator sees a remote broker with no MQTT entity.
        config.getBridgeEntities().get(0).getRemoteBrokerEntity().setMqttEntity(null);
        assertHas(new BridgeConfigValidator(STARTER).validate(config).getError(), "Mqtt tag is missing.");
    }

    @Test
    void excludes_bothTagsChecked() {
        // Both the single exclude element and the excludes list are checked; a#/x and a/b+ fail,
        // while a/ok must not be named.
        final String text = errors(bridge("b", "",
                topic("PUB", "a/#", "<exclude>a/#/x</exclude><excludes><topic-filter>a/b+</topic-filter><topic-filter>a/ok</topic-filter></excludes>")));
        assertHas(text, "The exclude-filter 'a/#/x' is not valid: ", "The exclude-filter 'a/b+' is not valid: ");
        assertFalse(text.contains("'a/ok'"), text);
        assertValid(bridge("b", "", topic("PUB", "a/#", "<exclude>a/x</exclude><excludes><topic-filter>a/+/y</topic-filter></excludes>")));
    }

    @Test
    void destinations() {
        // With the two-level filter a/+, an unknown name {foo}, the index {3} and a literal + are
        // each rejected, while {2} with {#} is accepted for a/+/#.
        assertHas(errors(bridge("b", "", topic("PUB", "a/+", "<destination>x/{foo}</destination>"))),
                "\t- [destination] ", "{foo}");
        assertHas(errors(bridge("b", "", topic("PUB", "a/+", "<destination>x/{3}</destination>"))),
                "\t- [destination] ", "{3}");
        assertHas(errors(bridge("b", "", topic("PUB", "a/+", "<destination>x/+</destination>"))), "\t- [destination] ");
        assertValid(bridge("b", "", topic("PUB", "a/+/#", "<destination>{bridge.name}/{2}/{#}</destination>")));
    }

    @Test
    void tlsStores() {
        // The keystore has a path but no passwords, the truststore a password but no path, and
        // cipher-suites is present but empty.
        final String text = errors(bridge("b", "<tls><enabled>true</enabled><keystore><path>k.jks</path></keystore>"
                + "<truststore><password>p</password></truststore><cipher-suites></cipher-suites></tls>", PUB));
        // The remote is named localhost:1883: the host comes from the default connection snippet
        // and the port is not set in it.
        assertHas(text,
                "Private key password for remote broker: \"localhost:1883\" is missing.",
                "Keystore password for remote broker: \"localhost:1883\" is missing.",
                "Truststore path for remote broker: \"localhost:1883\" is missing.",
                "When defining cipher suites, add at least one cipher suite or remove xml tag for cipher-suites.");
        // A keystore path is given, so no error may mention it.
        assertFalse(text.contains("keystore path"), text);
        // A truststore path without a password passes, and one cipher suite satisfies the
        // cipher-suites element.
        assertValid(bridge("b", "<tls><enabled>true</enabled><keystore><path>k.p12</path><password>a</password>"
                + "<private-key-password>b</private-key-password></keystore><truststore><path>t.jks</path></truststore>"
                + "<cipher-suites><cipher-suite>TLS_AES_128_GCM_SHA256</cipher-suite></cipher-suites></tls>", PUB));
        // disabled TLS is not checked
        assertValid(bridge("b", "<tls><enabled>false</enabled><keystore><path>k.jks</path></keystore></tls>", PUB));
    }

    @Test
    void websocketNeedsServerPath() {
        // A server path of only a space counts as missing; the snippet brings its own connection,
        // so the message names h:80.
        assertHas(errors(bridge("b", "<connection><static><host>h</host><port>80</port></static>"
                        + "<websocket><enabled>true</enabled><server-path> </server-path></websocket></connection>", PUB)),
                "Websocket server-path for remote broker: \"h:80\" is missing.");
    }

    @Test
    void mqtt3RefusesSubTopics() {
        // An MQTT 3 remote rejects SUB topics but accepts PUB.
        assertHas(errors(bridge("b", "<mqtt><version>3</version></mqtt>", SUB)),
                "SUB mode was configured for bridge 'b' with an Mqtt 3 remote broker.");
        assertValid(bridge("b", "<mqtt><version>3</version></mqtt>", PUB));
    }

    @Test
    void awsRules() {
        final String aws = "<distribution><vendor>AWS</vendor></distribution>";
        // a/b/c/d/e/f/g/h/i has 8 slashes, one over the AWS limit of 7; the valid case below uses
        // a/b/c/d/e/f/g/h with exactly 7. A SUB destination starting with $ is also rejected.
        final String noId = errors(bridge("b", aws,
                topic("PUB", "a/#", "<destination>a/b/c/d/e/f/g/h/i</destination>")
                        + topic("SUB", "s/#", "<destination>$aws/x</destination>")));
        assertHas(noId,
                "No client identifier was configured for an AWS remote broker for bridge 'b'",
                "A destination topic 'a/b/c/d/e/f/g/h/i' with more than 7 slashes ('/') was configured for an AWS remote broker",
                "A destination topic '$aws/x' that starts with '$' was configured for an AWS remote broker");
        // The client identifier may not start with $ either.
        assertHas(errors(bridge("b", aws + auth("<client-identifier>$id</client-identifier>"), PUB)),
                "A client identifier '$id' that starts with '$' was configured for an AWS remote broker");
        assertValid(bridge("b", aws + auth("<client-identifier>id</client-identifier>"),
                topic("PUB", "a/#", "<destination>a/b/c/d/e/f/g/h</destination>")));
    }

    @Test
    void azureRules() {
        final String azure = "<distribution><vendor>AZURE</vendor></distribution>";
        // The destination, the username and the missing client identifier are each rejected; the
        // valid case below shows the accepted shapes.
        final String text = errors(bridge("b", azure + auth("<username>dev</username>"),
                topic("PUB", "a/#", "<destination>x/y</destination>")));
        assertHas(text,
                "A destination topic 'x/y' that does not match the topic structure that is required by Azure IoT Hub",
                "A remote username 'dev' that does not match the username structure that is required by Azure IoT Hub",
                "No client identifier was configured for an Azure IoT Hub remote broker for bridge 'b'");
        assertValid(bridge("b", azure + auth("<username>hub.example/d1/?api-version=2018-06-30</username>"
                        + "<client-identifier>d1</client-identifier>"),
                topic("PUB", "a/#", "<destination>devices/d1/messages/events/{#}</destination>")));
    }

    @Test
    void licenceCountsTopicsAcrossBridges() {
        // Topics are counted across bridges: one SUB in each of two bridges exceeds the limit,
        // while one SUB plus one PUB does not.
        assertHas(errors(bridge("b1", "", SUB), bridge("b2", "", topic("SUB", "t/#", ""))),
                "Exceeded HiveMQ license limit: Configured 2 <topic> with <mode>SUB</mode>, maximum is 1.");
        assertHas(errors(bridge("b1", "", PUB), bridge("b2", "", topic("PUB", "t/#", ""))),
                "Exceeded HiveMQ license limit: Configured 2 <topic> with <mode>PUB</mode>, maximum is 1.");
        assertValid(bridge("b1", "", SUB), bridge("b2", "", PUB));
    }

    private static String auth(final String inner) {
        return "<authentication><mqtt-simple-authentication>" + inner + "</mqtt-simple-authentication></authentication>";
    }
}
