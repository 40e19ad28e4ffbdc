/*
 * Validates a parsed bridge extension configuration and reports every problem it finds in one
 * failure result, instead of stopping at the first one. validate casts the raw object and passes
 * it to validateConfig. That method checks license limits on STARTER editions, then the
 * message-log settings, then runs a fixed chain of checks for each bridge. All checks append to
 * one shared error list, which formatErrors turns into a single indented message at the end.
 * Invalid client identifiers, UTF-8 strings and topic filters are detected by catching the
 * IllegalArgumentException thrown by the MQTT client library's factory methods.
 */
package bridge.config.validation;

import bridge.license.BridgeFeatures.FeatureGate;
import hbr.topic.TopicMapper;
import com.hivemq.client.mqtt.datatypes.MqttClientIdentifier;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.commons.configuration.service.ConfigurationValidator;
import com.hivemq.commons.result.VoidResult;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;
import com.hivemq.extensions.bridge.configuration.entity.AuthenticationEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.extensions.bridge.configuration.entity.ConnectionEntity;
import com.hivemq.extensions.bridge.configuration.entity.DistributionEntity;
import com.hivemq.extensions.bridge.configuration.entity.FlowControlEntity;
import com.hivemq.extensions.bridge.configuration.entity.MessageLogEntity;
import com.hivemq.extensions.bridge.configuration.entity.MqttEntity;
import com.hivemq.extensions.bridge.configuration.entity.RemoteBrokerEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.WebsocketEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;
import com.hivemq.extensions.bridge.configuration.entity.tls.KeystoreEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.KeystoreType;
import com.hivemq.extensions.bridge.configuration.entity.tls.TlsEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.TruststoreEntity;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge validation service.
 */
public class BridgeConfigValidator implements ConfigurationValidator {

    /**
     * Used for the license usage summary, the deprecation and ignored-setting warnings, and a
     * trace of each destination-topic check.
     */
    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(BridgeConfigValidator.class);
    /**
     * Read on every validation, both to decide whether license limits apply and to look up the
     * per-feature gate values.
     */
    @NotNull private final PlatformLicenseInformation licenseInformation;

    /**
     * Only stores the license source; nothing is read from it until a configuration is validated.
     */
    public BridgeConfigValidator(@NotNull final PlatformLicenseInformation licenseInformation) {
        this.licenseInformation = licenseInformation;
    }

    /**
     * Collects errors from every check into one list instead of returning early, so a single run
     * reports all problems. The only early exit is a null entity. Checks do not depend on each
     * other's outcome: a bridge with a missing mqtt tag still gets its name, connection and topics
     * checked.
     */
    @NotNull
    public VoidResult validateConfig(@Nullable final BridgeExtensionConfigEntity bridgeConfigEntity) {

        // Shared accumulator that every helper below appends to; its contents decide success or
        // failure.
        final List<String> errors = new ArrayList<>();

        // A null entity gets its own fixed failure message, without the formatErrors wrapping used
        // for collected errors.
        if (bridgeConfigEntity == null) {
            return VoidResult.failure("Not able to read configuration file");
        }

        // Runs first, while the list is still empty, because checkLicenseFeatures chooses between
        // its info and error log by testing whether the whole list is empty.
        if (licenseInformation.getEdition() == LicenseEdition.STARTER) {
            checkLicenseFeatures(bridgeConfigEntity, errors, licenseInformation);
        }

        // The message-log section is checked once for the whole configuration, not per bridge.
        checkMessageLog(bridgeConfigEntity.getMessageLogEntity(), errors);

        // Created outside the loop so that a name reused by a later bridge is caught: the first
        // bridge registers the name and every later one with it is reported.
        final Set<String> bridgeNames = new HashSet<>();     // set for duplicate check
        // With no bridge entries the loop adds nothing, so an otherwise valid configuration
        // passes.
        for (final BridgeEntity bridgeEntity : bridgeConfigEntity.getBridgeEntities()) {

            // The checks below run in this order for every bridge. checkConnection and
            // checkDistributionVendor read the remote broker entity without a null test, so each
            // bridge needs one.
            checkBridgeName(bridgeEntity, errors, bridgeNames);
            checkMqttEntity(bridgeEntity, errors);
            checkRemoteUser(bridgeEntity, errors);
            checkRemotePassword(bridgeEntity, errors);
            checkConnection(bridgeEntity, errors);
            checkTopics(bridgeEntity, errors);
            checkMqttVersionCompatibility(bridgeEntity, errors);
            checkDistributionVendor(bridgeEntity, errors);
        }

        // For example, two errors "A" and "B" produce the failure text "of the following
        // errors:\n\t- A\n\t- B\n".
        if (!errors.isEmpty()) {
            return VoidResult.failure(formatErrors(errors));
        } else {
            return VoidResult.success();
        }
    }

    /**
     * Counts SUB-mode and PUB-mode topic entries across all bridges, compares each count with its
     * license gate value, and builds a usage summary. For example, three bridges with two SUB
     * topics each give 6; with a gate of 5 the error reads "Exceeded HiveMQ license limit:
     * Configured 6 <topic> with <mode>SUB</mode>, maximum is 5."
     */
    static void checkLicenseFeatures(
            final @NotNull BridgeExtensionConfigEntity bridgeConfigEntity,
            final @NotNull List<String> errors,
            final @NotNull PlatformLicenseInformation licenseInformation) {

        // The usage summary is built whether or not a limit is exceeded, but it is logged only
        // when the error list stays empty.
        final StringBuilder licenseMessage = new StringBuilder();
        licenseMessage
                .append("Bridge Extension: You are using the following features of your HiveMQ license:");

        // Counts topic entries, not distinct filters, so the same filter listed twice counts
        // twice. Unlike checkTopics, this stream requires every bridge's topic list to be
        // non-null. The long count is narrowed to int for the comparison.
        final int currentSubscriptions =
                (int) bridgeConfigEntity.getBridgeEntities().stream()
                .flatMap(bridge -> bridge.getTopicEntities().stream())
                .filter(topic -> topic.getMqttMode() == MqttMode.SUB).count();
        // Adds an error only when the count exceeds the gate value; a count equal to the gate
        // passes.
        checkLicenseLimit(
                errors,
                licenseInformation,
                currentSubscriptions,
                FeatureGate.BRIDGE_TOPICS_SUB.getGateValue(licenseInformation),
                "<topic> with <mode>SUB</mode>");
        // Appended for every edition that reaches this method, even when the limit above was
        // exceeded.
        appendUsageLine(
                licenseMessage,
                currentSubscriptions,
                FeatureGate.BRIDGE_TOPICS_SUB.getGateValue(licenseInformation),
                "<topic> with <mode>SUB</mode>");

        // Entries whose mode is neither SUB nor PUB are counted in neither total.
        final int currentPublications =
                (int) bridgeConfigEntity.getBridgeEntities().stream()
                        .flatMap(bridge -> bridge.getTopicEntities().stream())
                        .filter(topic -> topic.getMqttMode() == MqttMode.PUB).count();

        checkLicenseLimit(
                errors,
                licenseInformation,
                currentPublications,
                FeatureGate.BRIDGE_TOPICS_PUB.getGateValue(licenseInformation),
                "<topic> with <mode>PUB</mode>");
        appendUsageLine(
                licenseMessage,
                currentPublications,
                FeatureGate.BRIDGE_TOPICS_PUB.getGateValue(licenseInformation),
                "<topic> with <mode>PUB</mode>");

        // isEmpty looks at the whole list, so errors a caller added before this method would also
        // switch the log to the error message.
        if (errors.isEmpty()) {
            LOG.info(licenseMessage.toString());
        } else {
            LOG.error(
                    "Bridge Extension: You configured features that are not included in your license. " +
                            "Please acquire a license that includes the configured features " +
                            "or adjust your configuration.");
        }
    }

    /**
     * Applies only to bridges whose mqtt entity is present and set to version 3.1.1; other
     * versions and a null mqtt entity skip every check here. SUB topics are an error, while a
     * simple-authentication token only produces a warning, so a configuration with a token can
     * still pass.
     */
    static void checkMqttVersionCompatibility(@NotNull final BridgeEntity bridgeEntity, @NotNull final List<String> errors) {

        if (bridgeEntity.getMqttEntity() != null && bridgeEntity.getMqttEntity().getMqttVersion() == MqttVersion.V_3_1_1) {
            // findAny stops at the first SUB topic, so a bridge gets at most one error no matter
            // how many SUB topics it has.
            bridgeEntity.getTopicEntities().stream()
                    .filter(topicEntity -> topicEntity.getMqttMode() == MqttMode.SUB)
                    .findAny()
                    .ifPresent(topicEntity -> errors.add("SUB mode was configured for bridge '"
                            + bridgeEntity.getName()
                            + "' with an Mqtt 3 remote broker."
                            + " SUB mode is only supported for Mqtt 5 remote brokers."
                    ));

            // Read only on the 3.1.1 path; this assumes the remote broker entity is present.
            AuthenticationEntity authenticationEntity = bridgeEntity
                    .getRemoteBrokerEntity()
                    .getAuthenticationEntity();

            // Each link is null-checked, so a missing authentication block or missing
            // simple-authentication block simply skips the warning.
            if (
                    authenticationEntity != null
                            && authenticationEntity.getMqttSimpleAuthenticationEntity() != null
                            && authenticationEntity.getMqttSimpleAuthenticationEntity().getToken() != null
            ) {
                LOG.warn("<token> was defined in <mqtt-simple-authentication> for bridge '{}'." +
                        " This setting is not supported for MQTT 3 and will be ignored.", bridgeEntity.getName());
            }
        }
    }


    /**
     * Dispatches vendor-specific rules when a distribution block is configured; vendors other than
     * AWS and Azure, and a missing block, get no extra checks.
     */
    static void checkDistributionVendor(@NotNull final BridgeEntity bridgeEntity, @NotNull final List<String> errors) {
        final DistributionEntity distributionEntity = bridgeEntity.getRemoteBrokerEntity().getDistributionEntity();
        if (distributionEntity != null) {
            switch (distributionEntity.getVendor()) {
                case AWS:
                    checkAwsRemoteBroker(bridgeEntity, errors);
                    break;
                case AZURE:
                    checkAzureRemoteBroker(bridgeEntity, errors);
                    break;
                default:
                    //no validation
            }
        }
    }

    /**
     * Each destination-topic rule adds one error per offending topic, so one topic can collect
     * several errors. For example, a topic that starts with '$' and is 300 chars long fails two
     * rules. A client identifier is required here and is checked separately.
     */
    private static void checkAwsRemoteBroker(
            @NotNull final BridgeEntity bridgeEntity,
            @NotNull final List<String> errors
    ) {
        // Seven slashes pass and eight fail: "a/b/c/d/e/f/g/h" has 7 and is accepted,
        // "a/b/c/d/e/f/g/h/i" has 8 and is rejected.
        bridgeEntity.getTopicEntities().stream()
                .map(TopicEntity::getDestinationTopic)
                .filter(destinationTopic -> countSlashes(destinationTopic) > 7)
                .forEach(destinationTopic -> errors.add("A destination topic '"
                        + destinationTopic
                        + "' with more than 7 slashes ('/') was configured for an AWS remote broker for bridge '"
                        + bridgeEntity.getName()
                        + "'"));

        bridgeEntity.getTopicEntities().stream()
                .map(TopicEntity::getDestinationTopic)
                .filter(destinationTopic -> destinationTopic.startsWith("$"))
                .forEach(destinationTopic -> errors.add("A destination topic '"
                        + destinationTopic
                        + "' that starts with '$' was configured for an AWS remote broker for bridge '"
                        + bridgeEntity.getName()
                        + "'"));

        // Length is measured in Java chars (UTF-16 units), not bytes: 256 passes, 257 fails.
        bridgeEntity.getTopicEntities().stream()
                .map(TopicEntity::getDestinationTopic)
                .filter(destinationTopic -> destinationTopic.length() > 256)
                .forEach(destinationTopic -> errors.add("A destination topic '"
                        + destinationTopic
                        + "' that is longer than 256 chars was configured for an AWS remote broker for bridge '"
                        + bridgeEntity.getName()
                        + "'"));

        // A missing identifier gives one error and skips the length and '$' rules. A present one
        // can fail both of those rules at once.
        final String clientIdentifier = bridgeEntity.getClientIdentifier();
        if (clientIdentifier == null) {
            errors.add("No client identifier was configured for an AWS remote broker for bridge '"
                    + bridgeEntity.getName()
                    + "'");
        } else {
            // 128 chars are allowed; 129 or more are reported.
            if (clientIdentifier.length() > 128) {
                errors.add("A client identifier '"
                        + clientIdentifier
                        + "' that is longer than 128 chars was configured for an AWS remote broker for bridge '"
                        + bridgeEntity.getName()
                        + "'");
            }
            if (clientIdentifier.startsWith("$")) {
                errors.add("A client identifier '"
                        + clientIdentifier
                        + "' that starts with '$' was configured for an AWS remote broker for bridge '"
                        + bridgeEntity.getName()
                        + "'");
            }
        }
    }

    /**
     * Counts every '/' regardless of position, so empty levels count too: "a/b//c" gives 3 and
     * "/a/" gives 2.
     */
    private static long countSlashes(@NotNull final String s) {
        return s.chars().filter(character -> character == '/').count();
    }

    /**
     * Destination topics must fit one of two Azure IoT Hub shapes, a username that is set must end
     * in the fixed api-version suffix, and a client identifier must be present. Only presence is
     * checked for the identifier, with no length rule as in the AWS case.
     */
    private static void checkAzureRemoteBroker(
            @NotNull final BridgeEntity bridgeEntity,
            @NotNull final List<String> errors
    ) {
        // String.matches needs the whole topic to match, and ".*" may span slashes.
        // "devices/d1/messages/events/temp" passes the first pattern; "devices/d1/telemetry" fails
        // both and is reported.
        bridgeEntity.getTopicEntities().stream()
                .map(TopicEntity::getDestinationTopic)
                .filter(destinationTopic -> !destinationTopic.matches("devices/.*/messages/events/.*") &&
                        !destinationTopic.matches("devices/.*/modules/.*/messages/events/"))
                .forEach(destinationTopic -> errors.add("A destination topic '"
                        + destinationTopic
                        + "' that does not match the topic structure that is required by Azure IoT Hub was configured for bridge '"
                        + bridgeEntity.getName()
                        + "'"));

        final String remoteUser = bridgeEntity.getRemoteUser();
        // A missing username is not checked. In the pattern "\\?" is a literal question mark, so
        // "hub/d1/?api-version=2018-06-30" passes while "hub/d1?api-version=2018-06-30" fails,
        // because it lacks the slash before the question mark.
        if (remoteUser != null && !remoteUser.matches(".*/.*/\\?api-version=2018-06-30")) {
            errors.add("A remote username '"
                    + remoteUser
                    + "' that does not match the username structure that is required by Azure IoT Hub was configured for bridge '"
                    + bridgeEntity.getName()
                    + "'");
        }

        final String clientIdentifier = bridgeEntity.getClientIdentifier();
        if (clientIdentifier == null) {
            errors.add("No client identifier was configured for an Azure IoT Hub remote broker for bridge '"
                    + bridgeEntity.getName()
                    + "'");
        }
    }

    /**
     * Both settings may be empty, which passes. A non-empty value passes if it contains any known
     * keyword as a substring, not as an exact match: "PUBACK" is rejected, while "CONNECT,FOO" is
     * accepted. Both strings must be non-null, since isEmpty is called on them directly.
     */
    static void checkMessageLog(@NotNull final MessageLogEntity messageLogEntity, @NotNull final List<String> errors) {

        final String mqttPackets = messageLogEntity.getMqttPackets();
        final String logLevel = messageLogEntity.getLogLevel();

        if (!mqttPackets.isEmpty() && !mqttPackets.contains("CONNECT") && !mqttPackets.contains("DISCONNECT")
                && !mqttPackets.contains("SUBSCRIBE") && !mqttPackets.contains("INCOMING-PUBLISH")
                && !mqttPackets.contains("OUTGOING-PUBLISH")) {
            errors.add("<mqtt-packets> contains an invalid value: "
                    + mqttPackets);
        }

        // Same substring rule as above: "INFO" and "debug-WARN" pass, "info" fails because
        // contains is case-sensitive.
        if (!logLevel.isEmpty() && !logLevel.contains("INFO") && !logLevel.contains("WARN")
                && !logLevel.contains("DEBUG") && !logLevel.contains("TRACE") && !logLevel.contains("ERROR")) {
            errors.add("<log-level> contains an invalid value: "
                    + logLevel);
        }
    }

    /**
     * A null or empty name gives a single error and skips every other name rule. A non-empty name
     * can collect up to three errors: duplicate, disallowed characters, and rejection as part of a
     * client identifier.
     */
    static void checkBridgeName(
            @NotNull final BridgeEntity bridgeEntity,
            @NotNull final List<String> errors,
            @NotNull final Set<String> bridgeNames) {

        if (bridgeEntity.getName() == null || bridgeEntity.getName().isEmpty()) {
            errors.add("Bridge name is missing or contains an invalid value. Found: '"
                    + bridgeEntity.getName()
                    + "'");
        } else {
            // Only the first bridge with a name registers it; later ones with the same name are
            // reported and not re-added, so a third copy is also reported.
            if (bridgeNames.contains(bridgeEntity.getName())) {
                errors.add("Duplicate Bridge name '"
                        + bridgeEntity.getName()
                        + "'");
            } else {
                bridgeNames.add(bridgeEntity.getName());
            }

            // Check characters allowed
            if (!bridgeEntity.getName().matches("([a-zA-Z_0-9\\-])*")) {
                // The character rule allows an empty match, but empty names never reach it because
                // of the earlier branch.
                errors.add("Bridge name is only allowed to contain: \"[a-z]|[A-Z]|[0-9]|-|_\". Found: '"
                        + bridgeEntity.getName()
                        + "'");
            }

            // Ensure that the bridge name is acceptable as a part of a client id
            try {
                // The name is tested with a fixed 45-character suffix appended, so it fails when
                // the library's client identifier factory rejects the combined string; the
                // library's exception message is copied into the error.
                MqttClientIdentifier.of(bridgeEntity.getName() +
                        "-Counter-Placeholder_for_rand_UUID_of_len_36_");
            } catch (IllegalArgumentException e) {
                errors.add("Bridge name is not suitable: " +
                        e.getMessage() + " Found: '"
                        + bridgeEntity.getName()
                        + "'");
            }
        }
    }

    /**
     * A missing username is allowed. A present one must pass the library's UTF-8 string factory,
     * and a rejection is turned into an error naming the bridge.
     */
    static void checkRemoteUser(@NotNull final BridgeEntity bridgeEntity, @NotNull final List<String> errors) {
        if (bridgeEntity.getRemoteUser() != null) {
            try {
                MqttUtf8String.of(bridgeEntity.getRemoteUser());
            } catch (final IllegalArgumentException e) {
                errors.add("Simple authentication username is not a valid UTF-8 string for bridge '"
                        + bridgeEntity.getName()
                        + "'.");
            }
        }
    }

    /**
     * Rejects a password without a username; a username without a password passes. This runs
     * whatever MQTT version the bridge uses.
     */
    static void checkRemotePassword(@NotNull final BridgeEntity bridgeEntity, @NotNull final List<String> errors) {
        if (bridgeEntity.getRemotePassword() != null && bridgeEntity.getRemoteUser() == null) {
            errors.add("Invalid MQTT 3 simple authentication: password is given but no username.");
        }
    }

    /**
     * A missing mqtt tag gives one error and skips the field and flow-control checks below.
     */
    static void checkMqttEntity(@NotNull final BridgeEntity bridgeEntity, @NotNull final List<String> errors) {

        final MqttEntity mqttEntity = bridgeEntity.getMqttEntity();
        if (mqttEntity == null) {
            errors.add("Mqtt tag is missing.");
        } else {
            // A null Boolean here stands for a value that was not read as true or false, so the
            // error shows "Found: null".
            if (mqttEntity.isCleanStart() == null) {
                errors.add("The only values that are allowed for <cleanstart> are 'true' and 'false'. Found: "
                        + mqttEntity.isCleanStart());
            }
            // Only null and negative values fail; zero passes. The same holds for the session
            // expiry below.
            if (mqttEntity.getKeepAlive() == null || mqttEntity.getKeepAlive() < 0) {
                errors.add("Only positive numeric values are allowed for <keepalive>. Found: "
                        + mqttEntity.getKeepAlive());
            }
            if (mqttEntity.getSessionExpiry() == null || mqttEntity.getSessionExpiry() < 0) {
                errors.add("Only positive numeric values are allowed for <sessionexpiry>. Found: "
                        + mqttEntity.getSessionExpiry());
            }


            // The flow-control entity is dereferenced directly, so it must be present whenever the
            // mqtt tag is.
            checkFlowControl(errors, mqttEntity.getFlowControlEntity());
        }
    }

    /**
     * Negative values fail and zero passes for both limits; no upper bound is checked.
     */
    static void checkFlowControl(@NotNull final List<String> errors, @NotNull final FlowControlEntity flowControlEntity) {
        if (flowControlEntity.getSendMaximum() < 0) {
            errors.add("Only positive numeric values are allowed for <send-maximum>. Found: "
                    + flowControlEntity.getSendMaximum());
        }
        if (flowControlEntity.getPublishRateMaximum() < 0) {
            errors.add("Only positive numeric values are allowed for <outbound-publish-rate-limit>. Found: "
                    + flowControlEntity.getPublishRateMaximum());
        }
    }

    /**
     * A missing connection gives one error and skips the TLS and websocket checks, because those
     * read the connection entity. Host and port errors do not stop those checks.
     */
    static void checkConnection(@NotNull final BridgeEntity bridgeEntity, @NotNull final List<String> errors) {

        final ConnectionEntity connectionEntity = bridgeEntity
                .getRemoteBrokerEntity()
                .getConnectionEntity();
        if (connectionEntity == null) {
            errors.add("Connection is missing for bridge '"
                    + bridgeEntity.getName()
                    + "'.");
        } else {
            if (connectionEntity.getHost() == null || connectionEntity.getHost().isEmpty()) {
                errors.add("Host is missing or contains an invalid value for bridge '"
                        + bridgeEntity.getName()
                        + "'.");
            }
            // Any positive port passes; no upper bound is checked.
            if (connectionEntity.getPort() == null || connectionEntity.getPort() <= 0) {
                errors.add("Port is missing or contains an invalid value for bridge '"
                        + bridgeEntity.getName()
                        + "'.");
            }

            // Check TLS and Websocket
            checkTlsAndWebsocket(bridgeEntity.getRemoteBrokerEntity(), errors);
        }
    }

    /**
     * TLS and websocket are checked independently. An absent block is skipped, an unreadable
     * enabled flag is an error, and detailed checks run only when the flag is true.
     */
    private static void checkTlsAndWebsocket(@NotNull final RemoteBrokerEntity remoteBroker, @NotNull final List<String> errors) {
        final WebsocketEntity websocket = remoteBroker.getConnectionEntity().getWebsocketEntity();
        final TlsEntity tls = remoteBroker.getTlsEntity();

        if (tls != null) {
            if (tls.isEnabled() == null) {
                errors.add("The only values that are allowed inside <enabled> of <tls> are 'true' and 'false'. Found: "
                        + tls.isEnabled());
            } else {
                // Unboxing is done only after the null case has been handled above.
                if (tls.isEnabled()) {
                    checkTlsSettings(remoteBroker, errors);
                }
            }
        }

        if (websocket != null) {
            if (websocket.isEnabled() == null) {
                errors.add("The only values that are allowed inside <enabled> of <websocket> are 'true' and 'false'. Found: "
                        + websocket.isEnabled());
            } else {
                if (websocket.isEnabled()) {
                    checkWebsocketPath(remoteBroker, errors);
                }
            }
        }
    }

    /**
     * Checks the keystore, then the truststore, then the two lists. A null list means the tag was
     * left out and passes, while a present but empty list is an error.
     */
    static void checkTlsSettings(@NotNull RemoteBrokerEntity remoteBroker, @NotNull final List<String> errors) {
        checkKeystore(remoteBroker, errors);
        checkTruststore(remoteBroker, errors);

        final List<String> cipherSuites = remoteBroker.getTlsEntity().getCipherSuites();
        if (cipherSuites != null) {
            if (cipherSuites.isEmpty()) {
                errors.add("When defining cipher suites, add at least one cipher suite or remove xml tag for cipher-suites.");
            }
        }

        final List<String> protocols = remoteBroker.getTlsEntity().getProtocols();
        if (protocols != null) {
            if (protocols.isEmpty()) {
                errors.add("When defining protocols, add at least one protocol or remove xml tag for protocols.");
            }
        }
    }

    /**
     * Only the path is checked. A null, empty or whitespace-only path is reported for the JKS, P12
     * and WRONG types, and the three branches differ only in the message prefix. Any other type
     * adds no error. Messages name the broker as host:port from the connection entity.
     */
    private static void checkTruststore(@NotNull RemoteBrokerEntity remoteBroker, @NotNull List<String> errors) {
        final TruststoreEntity trustStore = remoteBroker.getTlsEntity().getTrustStore();

        if (trustStore != null) {
            KeystoreType keyStoreType = remoteBroker.getTlsEntity().getTrustStore().getKeystoreType();

            if (keyStoreType == KeystoreType.JKS) {
                if (trustStore.getPath() == null || trustStore.getPath().trim().isEmpty()) {
                    errors.add("JKS truststore path for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
            }

            if (keyStoreType == KeystoreType.P12) {
                if (trustStore.getPath() == null || trustStore.getPath().trim().isEmpty()) {
                    errors.add("P12 truststore path for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
            }

            if (keyStoreType == KeystoreType.WRONG) {
                if (trustStore.getPath() == null || trustStore.getPath().trim().isEmpty()) {
                    errors.add("Truststore path for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
            }
        }
    }

    /**
     * For the JKS, P12 and WRONG types, a keystore can collect up to three errors: path, private
     * key password and keystore password. The path is trimmed before the emptiness test but the
     * passwords are not, so a password of only spaces passes while a path of only spaces fails.
     */
    private static void checkKeystore(@NotNull RemoteBrokerEntity remoteBroker, @NotNull List<String> errors) {
        final KeystoreEntity keyStore = remoteBroker.getTlsEntity().getKeyStore();

        if (keyStore != null) {
            KeystoreType keyStoreType = remoteBroker.getTlsEntity().getKeyStore().getKeystoreType();

            if (keyStoreType == KeystoreType.JKS) {
                if (keyStore.getPath() == null || keyStore.getPath().trim().isEmpty()) {
                    errors.add("JKS keystore path for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
                if (keyStore.getPrivateKeyPassword() == null || keyStore.getPrivateKeyPassword().isEmpty()) {
                    errors.add("Private key password for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
                if (keyStore.getKeystorePassword() == null || keyStore.getKeystorePassword().isEmpty()) {
                    errors.add("Keystore password for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
            }

            if (keyStoreType == KeystoreType.P12) {
                if (keyStore.getPath() == null || keyStore.getPath().trim().isEmpty()) {
                    errors.add("P12 keystore path for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
                if (keyStore.getPrivateKeyPassword() == null || keyStore.getPrivateKeyPassword().isEmpty()) {
                    errors.add("Private key password for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
                if (keyStore.getKeystorePassword() == null || keyStore.getKeystorePassword().isEmpty()) {
                    errors.add("Keystore password for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
            }

            if (keyStoreType == KeystoreType.WRONG) {
                if (keyStore.getPath() == null || keyStore.getPath().trim().isEmpty()) {
                    errors.add("Keystore path for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
                if (keyStore.getPrivateKeyPassword() == null || keyStore.getPrivateKeyPassword().isEmpty()) {
                    errors.add("Private key password for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
                if (keyStore.getKeystorePassword() == null || keyStore.getKeystorePassword().isEmpty()) {
                    errors.add("Keystore password for remote broker: \"" +
                            remoteBroker.getConnectionEntity().getHost() + ":" +
                            remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
                }
            }
        }
    }

    /**
     * Only called when websocket is enabled; a missing or blank server path is the only failure.
     */
    private static void checkWebsocketPath(@NotNull final RemoteBrokerEntity remoteBroker, @NotNull final List<String> errors) {
        final WebsocketEntity websocket = remoteBroker.getConnectionEntity().getWebsocketEntity();
        if (websocket.getServerPath() == null || websocket.getServerPath().trim().isEmpty()) {
            errors.add("Websocket server-path for remote broker: \"" +
                    remoteBroker.getConnectionEntity().getHost() + ":" +
                    remoteBroker.getConnectionEntity().getPort() + "\" is missing.");
        }
    }

    /**
     * A missing or empty topic list gives one error for the bridge. Within the list, a topic
     * without a filter gets one error and skips all further checks for that entry, since those
     * need the filter.
     */
    static void checkTopics(@NotNull final BridgeEntity bridgeEntity, @NotNull final List<String> errors) {
        if (bridgeEntity.getTopicEntities() == null || bridgeEntity.getTopicEntities().isEmpty()) {
            errors.add("Topics are missing for bridge '" + bridgeEntity.getName() + "'.");
        } else {

            // Created per bridge, so the same filter in two different bridges is never a
            // duplicate.
            final Map<String, MqttMode> topicFilters = new HashMap<>();     // map for duplicate check

            for (final TopicEntity topicEntity : bridgeEntity.getTopicEntities()) {
                if (topicEntity.getTopicFilter() == null || topicEntity.getTopicFilter().isEmpty()) {
                    errors.add("Topic filter for bridge '" + bridgeEntity.getName() + "' is missing.");
                } else {

                    checkDuplicateFilters(errors, topicFilters, topicEntity);
                    checkTopicFilterAndMode(errors, topicEntity);

                    //check exclude filters for both modes
                    checkExcludedFilters(errors, topicEntity);

                    //check destination topic
                    checkDestinationTopic(errors, bridgeEntity, topicEntity);
                }
            }
        }
    }

    /**
     * An entry is a duplicate only when the same filter was already seen with the same mode, so
     * "a/#" as SUB and "a/#" as PUB are both accepted. The map keeps only the most recently stored
     * mode for each filter.
     */
    private static void checkDuplicateFilters(
            @NotNull final List<String> errors,
            @NotNull final Map<String, MqttMode> topicFilters,
            @NotNull final TopicEntity topicEntity) {
        if (topicFilters.containsKey(topicEntity.getTopicFilter())
                && topicFilters.get(topicEntity.getTopicFilter()) == topicEntity.getMqttMode()) {

            errors.add("Multiple identical topic filters were defined. \""
                    + topicEntity.getTopicFilter()
                    + "\":" + topicEntity.getMqttMode()
                    + " already exists.");

        } else {
            topicFilters.put(topicEntity.getTopicFilter(), topicEntity.getMqttMode());
        }
    }

    /**
     * Three independent checks run in turn: filter syntax through the library, the PUB/SUB mode,
     * and the QoS value. Each adds its own error.
     */
    private static void checkTopicFilterAndMode(@NotNull final List<String> errors, @NotNull final TopicEntity topicEntity) {
        //check topic validity
        try {
            // A library rejection is reported with its message and a "[local]" prefix, which
            // separates it from destination errors.
            MqttTopicFilter.of(topicEntity.getTopicFilter());
        } catch (IllegalArgumentException e) {
            errors.add("[local] " + e.getMessage());
        }

        // check SUB/PUB mode
        if (topicEntity.getMqttMode() != MqttMode.PUB && topicEntity.getMqttMode() != MqttMode.SUB) {
            // A null mode also lands here and is shown as "Found: null".
            errors.add("The only values that are allowed inside the mode tag are 'PUB' and 'SUB'. Found: "
                    + topicEntity.getMqttMode());
        }

        // Check quality of service value: 0,1,2
        if (topicEntity.getMaxQos() == null || topicEntity.getMaxQos().ordinal() > 2 || topicEntity.getMaxQos().ordinal() < 0) {
            // A null QoS is reported here. For a non-null value the test uses the enum constant's
            // ordinal, so only constants in positions 0 to 2 pass.
            errors.add("The only values that are allowed inside the quality of service tag are '0', '1' and '2'. Input value is: "
                    + topicEntity.getMaxQos());
        }
    }

    /**
     * Merges the deprecated single exclude with the newer list, ignoring empty strings, and
     * validates each one as a topic filter. The deprecation warning is logged once for every topic
     * that uses the old tag.
     */
    static void checkExcludedFilters(
            @NotNull final List<String> errors,
            @NotNull final TopicEntity topicEntity) {

        final List<String> excludes = new ArrayList<>();

        final String excluded = topicEntity.getExcludedFilter();
        if (excluded != null && !excluded.isEmpty()) {
            //use of deprecated <exclude> tag
            LOG.warn("The <exclude> tag is deprecated and might be removed in future versions, use <excludes> instead.");
            excludes.add(excluded);
        }

        final List<String> excludedFilters = topicEntity.getExcludedFilters();
        if (excludedFilters != null && !excludedFilters.isEmpty()) {
            //use of new <excludes> tag
            excludedFilters.stream().filter(exclude -> !exclude.isEmpty())
                    .forEachOrdered(excludes::add);
        }

        // Each invalid exclude gives its own error. A filter given in both tags is validated and
        // reported twice.
        for (final String exclude : excludes) {
            try {
                MqttTopicFilter.of(exclude);
            } catch (IllegalArgumentException e) {
                errors.add("The exclude-filter '" + exclude + "' is not valid: " + e.getMessage());
            }
        }
    }

    /**
     * A missing or empty destination topic means no mapping and is skipped. Otherwise a concrete
     * topic is built from the filter and run through TopicMapper.mapTopic, and any exception,
     * including one from MqttTopic.of, becomes a "[destination]" error.
     */
    private static void checkDestinationTopic(
            @NotNull final List<String> errors,
            @NotNull final BridgeEntity bridgeEntity,
            @NotNull final TopicEntity topicEntity) {

        if (topicEntity.getDestinationTopic() != null && !topicEntity.getDestinationTopic().isEmpty()) {
            try {
                /*
                 We do not have any concrete topic available on validation to verify the transformation,
                 so we'll validate a topic which matches the topic filter. In order to do this, we
                 substitute all the wildcards in the topic filter with random values.
                 */
                final String randomTopic = topicEntity.getTopicFilter()
                        .replaceAll("\\+", UUID.randomUUID().toString().substring(0, 4))
                        .replace("#", UUID.randomUUID().toString().substring(0, 9));
                // The random replacement is computed once per call, so every '+' gets the same 4
                // hex chars and every '#' the same 9 chars. A 9-char UUID prefix always ends in
                // '-'. For example, "a/+/+/#" becomes something like "a/1f3c/1f3c/9e2d4a7b-".
                LOG.trace("Bridge Extension: Validation: validate a random topic {} against destination topic {} ",
                        randomTopic,
                        topicEntity.getDestinationTopic());


                //check mapping
                TopicMapper.mapTopic(bridgeEntity, MqttTopic.of(randomTopic), topicEntity.getDestinationTopic());

            } catch (Exception e) {
                errors.add("[destination] " + e.getMessage());
            }
        }
    }

    /**
     * Repeats the STARTER test, so a call for any other edition adds no error. A count equal to
     * the maximum passes: with a maximum of 5, 5 is accepted and 6 is reported.
     */
    private static void checkLicenseLimit(
            @NotNull final List<String> errors,
            @NotNull final PlatformLicenseInformation licenseInformation,
            final int currentNumber,
            final long maximumAllowed,
            @NotNull final String resourceInformation) {
        if (licenseInformation.getEdition() != LicenseEdition.STARTER) {
            return;
        }
        if (currentNumber > maximumAllowed) {
            errors.add(String.format("Exceeded HiveMQ license limit: Configured %d %s, maximum is %d.",
                    currentNumber,
                    resourceInformation,
                    maximumAllowed));
        }
    }

    /**
     * Adds one line per feature to the summary, for example "\n\t- 2 of 5 <topic> with
     * <mode>SUB</mode>.".
     */
    private static void appendUsageLine(
            final @NotNull StringBuilder licenseMessage,
            final int currentNumber,
            final long maximumAllowed,
            final @NotNull String resourceInformation) {
        licenseMessage
                .append("\n\t- ")
                .append(currentNumber)
                .append(" of ")
                .append(maximumAllowed)
                .append(" ")
                .append(resourceInformation)
                .append(".");
    }

    /**
     * Every error becomes a tab-indented bullet line ending in a newline, so the result always
     * ends with "\n". The lowercase start means the text reads as a continuation of a caller's
     * sentence.
     */
    @NotNull
    private static String formatErrors(@NotNull final List<String> errors) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("of the following errors:\n");
        for (final String error : errors) {
            stringBuilder.append("\t- ").append(error).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * The cast throws ClassCastException for any other type. A null passes the cast and produces
     * the "Not able to read configuration file" failure.
     */
    @Override
    public @NotNull VoidResult validate(@Nullable final Object configuration) {
        return validateConfig((BridgeExtensionConfigEntity) configuration);
    }

}
