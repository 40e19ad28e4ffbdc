/*
 * Logging hooks for the subscription and forwarding outcomes reported by BridgeSubscriber and
 * PublishForwarder. Each method fetches a logger when called, named after the class whose events
 * it describes rather than this one, so log output and level settings follow those classes.
 * Successful events are also written to BridgeMessageLogger, while failures go only to the error
 * log. A client without an identifier is logged under a fixed placeholder ID.
 */
package app.bridge.routing;

import com.hivemq.client.mqtt.datatypes.MqttClientIdentifier;
import com.hivemq.client.mqtt.datatypes.MqttSharedTopicFilter;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5SubAckException;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;
import com.hivemq.extension.sdk.api.services.publish.Publish;

import bridge.log.BridgeMessageLogger;

import static net.logstash.logback.argument.StructuredArguments.value;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionCallbacks {

    @NotNull
    private final BridgeMessageLogger messageLogger;

    SubscriptionCallbacks(@NotNull BridgeMessageLogger messageLogger) {
        this.messageLogger = messageLogger;
    }

    void onPublishForwarded(@NotNull Mqtt5AsyncClient client, @NotNull Publish publish) {
        final Logger logger = LoggerFactory.getLogger(PublishForwarder.class);
        // A client without an identifier is logged as "Unknown Client".
        var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client")).toString();
        // The topic here is that of the mapped publish, which is the local topic the message was
        // published to.
        messageLogger.logIncomingPublish(clientId, publish.getTopic().toString());

        if (logger.isTraceEnabled()) {
            logger.trace("Bridge Extension: Subscribed message processed to local topic \"{}\" with success", publish.getTopic());
        }
    }

    void onPublishForwardFailed(@NotNull Mqtt5Publish publish, @NotNull Throwable e) {
        final Logger logger = LoggerFactory.getLogger(PublishForwarder.class);
        // The error line carries only the exception's message. The stack trace is added at trace
        // level, where SLF4J treats the trailing Throwable as the exception rather than as a
        // placeholder value.
        logger.error("Bridge Extension: Subscribed message from remote topic \"{}\" could not be processed, reason: {}", publish.getTopic(), e.getMessage());
        if (logger.isTraceEnabled()) {
            logger.trace(
                    "Bridge Extension: Subscribed message from remote topic \"{}\" could not be processed. Original Stacktrace: ",
                    publish.getTopic(),
                    e);
        }
    }

    void onSubscribed(@NotNull Mqtt5AsyncClient client, @NotNull MqttSharedTopicFilter topicFilter) {
        final Logger logger = LoggerFactory.getLogger(BridgeSubscriber.class);
        var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client")).toString();
        messageLogger.logSubscribe(clientId, topicFilter.toString());

        if (logger.isDebugEnabled()) {
            // value() logs the client ID as a structured argument: it is rendered in the message
            // text and also emitted as a "clientId" field by a logstash encoder.
            logger.debug("Bridge Extension: Subscribed to remote topic filter \"{}\" with bridging MQTT client: {},", topicFilter.toString(), value("clientId", clientId));
        }
    }

    void onSubscribeRejected(@NotNull MqttTopicFilter topicFilter,
                             @NotNull Mqtt5AsyncClient client,
                             @NotNull Mqtt5SubAckException e) {
        final Logger logger = LoggerFactory.getLogger(BridgeSubscriber.class);
        var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client")).toString();
        // The SUBACK holds one reason code per filter in the SUBSCRIBE. BridgeSubscriber sends one
        // filter per SUBSCRIBE, so this list has a single code.
        final Mqtt5SubAck subAck = e.getMqttMessage();
        logger.error(
                "Bridge Extension: Subscribe to remote topic filter \"{}\" failed. Bridging MQTT client: {} - reason code: {}",
                topicFilter.toString(),
                value("clientId", clientId),
                subAck.getReasonCodes());
    }

    void onSubscribeFailed(@NotNull MqttTopicFilter topicFilter, @NotNull Mqtt5AsyncClient client, @NotNull Throwable e) {
        final Logger logger = LoggerFactory.getLogger(BridgeSubscriber.class);
        var clientId = client.getConfig().getClientIdentifier().orElse(MqttClientIdentifier.of("Unknown Client")).toString();
        // Failures other than a broker rejection are logged with the exception message only,
        // without a stack trace.
        logger.error(
                "Bridge Extension: Subscribe to remote topic filter \"{}\" failed. Bridging MQTT client: {} - with reason: {}",
                topicFilter.toString(),
                value("clientId", clientId),
                e.getMessage());
    }
}
