/*
 * Writes structured log lines for bridge client events through one fixed logger. The events are
 * connecting to a remote broker, disconnecting, publishing to a remote topic, subscribing, and
 * delivering a remote message to a local topic. Each method first asks shouldLog whether to log,
 * then writes at exactly the configured level. The message-log section is fetched once at
 * construction, and its settings are re-read on every call. Arguments wrapped in value() fill the
 * message placeholders and also become named fields for a structured encoder.
 */
package bridge.log;

import static net.logstash.logback.argument.StructuredArguments.value;

import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.extensions.bridge.configuration.entity.MessageLogEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.LogLevel;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttPacket;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BridgeMessageLogger {

    /**
     * The logger is named by a fixed category rather than by this class, so logging configuration
     * can target bridge message logs on their own.
     */
    public static final @NotNull Logger LOG = LoggerFactory.getLogger("com.hivemq.bridge.log");

    /**
     * Held for the logger's lifetime. The enabled flag, packet set and level are read from it on
     * each call rather than captured at construction.
     */
    private final @NotNull MessageLogEntity messageLogEntity;

    @Inject
    public BridgeMessageLogger(final @NotNull BridgeExtensionConfigEntity bridgeExtensionConfigEntity) {
        this.messageLogEntity = bridgeExtensionConfigEntity.getMessageLogEntity();
    }

    /**
     * Logs a connection to the remote broker. The five if blocks are independent, but the
     * configured level can equal only one of them, so at most one line is written. A level outside
     * these five writes nothing. The chosen level must still pass the logging backend's own
     * threshold: a configured DEBUG is dropped if that category is set to INFO in the backend.
     */
    public void logConnect(final @NotNull String clientId, final @NotNull String remoteBrokerIp) {
        if (shouldLog(MqttPacket.CONNECT)) {
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.WARN)) {
                LOG.warn("Client: \"{}\" has connected to remote address: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp));
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.INFO)) {
                LOG.info("Client: \"{}\" has connected to remote address: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp));
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.TRACE)) {
                LOG.trace("Client: \"{}\" has connected to remote address: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp));
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.DEBUG)) {
                LOG.debug("Client: \"{}\" has connected to remote address: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp));
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.ERROR)) {
                LOG.error("Client: \"{}\" has connected to remote address: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp));
            }
        }
    }

    /**
     * Logs a disconnect from the remote broker. reason is passed as a plain argument, so it
     * appears in the message text but is not a named structured field like clientId and
     * remoteBrokerIp.
     */
    public void logDisconnect(
            final @NotNull String clientId,
            final @NotNull String reason,
            final @NotNull String remoteBrokerIp) {
        if (shouldLog(MqttPacket.DISCONNECT)) {
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.WARN)) {
                LOG.warn("Client: \"{}\" has disconnected from remote address: \"{}\" with reason: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp),
                        reason);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.INFO)) {
                LOG.info("Client: \"{}\" has disconnected from remote address: \"{}\" with reason: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp),
                        reason);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.TRACE)) {
                LOG.trace("Client: \"{}\" has disconnected from remote address: \"{}\" with reason: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp),
                        reason);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.DEBUG)) {
                LOG.debug("Client: \"{}\" has disconnected from remote address: \"{}\" with reason: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp),
                        reason);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.ERROR)) {
                LOG.error("Client: \"{}\" has disconnected from remote address: \"{}\" with reason: \"{}\".",
                        value("clientId", clientId),
                        value("remoteBrokerIp", remoteBrokerIp),
                        reason);
            }
        }
    }

    /**
     * Logs a publish forwarded to the remote broker. topic is a plain argument, so only clientId
     * becomes a structured field.
     */
    public void logOutgoingPublish(final @NotNull String clientId, final @NotNull String topic) {
        if (shouldLog(MqttPacket.OUTGOING_PUBLISH)) {
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.WARN)) {
                LOG.warn("Client: \"{}\" has published to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.INFO)) {
                LOG.info("Client: \"{}\" has published to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.TRACE)) {
                LOG.trace("Client: \"{}\" has published to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.DEBUG)) {
                LOG.debug("Client: \"{}\" has published to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.ERROR)) {
                LOG.error("Client: \"{}\" has published to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
        }
    }

    /**
     * Logs a subscription on the remote broker, with the same level selection and field handling
     * as logOutgoingPublish.
     */
    public void logSubscribe(final @NotNull String clientId, final @NotNull String topic) {
        if (shouldLog(MqttPacket.SUBSCRIBE)) {
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.WARN)) {
                LOG.warn("Client: \"{}\" has subscribed to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.INFO)) {
                LOG.info("Client: \"{}\" has subscribed to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.TRACE)) {
                LOG.trace("Client: \"{}\" has subscribed to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.DEBUG)) {
                LOG.debug("Client: \"{}\" has subscribed to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.ERROR)) {
                LOG.error("Client: \"{}\" has subscribed to remote topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
        }
    }

    /**
     * Logs a message received from the remote broker and published locally. Here topic is the
     * local destination, not the remote source topic.
     */
    public void logIncomingPublish(final @NotNull String clientId, final @NotNull String topic) {
        if (shouldLog(MqttPacket.INCOMING_PUBLISH)) {
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.WARN)) {
                LOG.warn("Client: \"{}\" has processed remote message to local topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.INFO)) {
                LOG.info("Client: \"{}\" has processed remote message to local topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.TRACE)) {
                LOG.trace("Client: \"{}\" has processed remote message to local topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.DEBUG)) {
                LOG.debug("Client: \"{}\" has processed remote message to local topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
            if (messageLogEntity.getLogLevelEnum().equals(LogLevel.ERROR)) {
                LOG.error("Client: \"{}\" has processed remote message to local topic: \"{}\".",
                        value("clientId", clientId),
                        topic);
            }
        }
    }

    /**
     * Gate shared by all five log methods, and all three conditions must hold. For example,
     * logging enabled with level INFO but a packet set of only CONNECT and SUBSCRIBE makes
     * logOutgoingPublish write nothing. An empty packet set silences every method even when
     * logging is enabled.
     */
    private boolean shouldLog(final @NotNull MqttPacket mqttPacket) {
        return messageLogEntity.isEnabled() &&
                messageLogEntity.getMqttPacketsSet().contains(mqttPacket) && !messageLogEntity.getLogLevelEnum()
                        .equals(LogLevel.NONE);
    }
}
