/*
 * Bridges messages to a remote broker through an asynchronous MQTT 5 client, adapting that client
 * to the BridgeClient operations. connect() builds a CONNECT from the bridge configuration,
 * applying the keep-alive and send-maximum limits and an optional token, then settles the
 * inherited connect future from the client's result. publish() converts a broker publish packet
 * into an MQTT 5 publish and turns the client's result into a plain future. State changes are
 * forwarded to the inherited listener.
 */
package bridge.client;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5ConnAckException;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictions;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictionsBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5Disconnect;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishBuilder;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import app.bridge.metrics.BridgeMetrics;
import app.bridge.metrics.PublishMetrics;
import hbr.listener.BridgeListener;
import hbr.exception.ConnAckException;
import hbr.mqtt.Mqtt5Converter;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttBridgeClient extends BridgeClient {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(MqttBridgeClient.class);

    private final @NotNull Mqtt5AsyncClient client;

    /**
     * The constructor is package-private, so it can only be called from code in this package or
     * from subclasses. The connect future, listener, publish metrics and identifier are held by
     * the base class.
     */
    MqttBridgeClient(@NotNull final Mqtt5AsyncClient client,
                     @Nullable final PublishMetrics publishMetrics,
                     @NotNull final CompletableFuture<Void> connectFuture,
                     @NotNull final BridgeListener listener,
                     @NotNull final String identifier) {
        super(publishMetrics, connectFuture, listener, identifier);
        this.client = client;
    }

    @Override
    public @NotNull CompletableFuture<Void> connect(final @NotNull BridgeMetrics metrics,
                                                    final @NotNull BridgeEntity bridgeEntity) {
        // Returns the inherited connect future rather than the client's own future, so callers
        // waiting on it see every failure wrapped as a ConnAckException.
        final Mqtt5Connect connect = buildConnect(bridgeEntity);
        client.connect(connect).whenComplete((c, t) -> {
            if (c != null) {
                connectFuture.complete(null);
            }
            if (t != null) {
                // A rejected CONNACK keeps its reason code in the wrapped exception. Any other
                // failure, such as a network error, keeps only its message. Both paths record a
                // failed connect for this bridge and identifier.
                if (t instanceof Mqtt5ConnAckException) {
                    final Mqtt5ConnAck m = ((Mqtt5ConnAckException) t).getMqttMessage();
                    logger.error("Bridge Extension: Could not connect bridging MQTT client: {} - reason code: {}", identifier, m.getReasonCode());
                    metrics.recordConnectFailed(bridgeEntity.getName(), identifier);
                    connectFuture.completeExceptionally(new ConnAckException(m.getReasonCode()));
                } else {
                    logger.error("Bridge Extension: Could not connect bridging MQTT client: {}", identifier, t);
                    metrics.recordConnectFailed(bridgeEntity.getName(), identifier);
                    connectFuture.completeExceptionally(new ConnAckException(t.getMessage()));
                }
            }
        });
        return connectFuture;
    }

    @Override
    public void disconnectBlocking() {
        // Only a connected or reconnecting client is disconnected; otherwise the call does
        // nothing. A session expiry of 0 asks the remote broker to end the session when the
        // connection closes.
        if (client.getState().isConnectedOrReconnect()) {
            client.toBlocking().disconnect(Mqtt5Disconnect.builder()
                    .sessionExpiryInterval(0)
                    .build());
        }
    }

    @Override
    public @NotNull CompletableFuture<Void> disconnectAsync() {
        // Unlike disconnectBlocking, this sends a default DISCONNECT without checking the client
        // state first and without setting a session expiry.
        return client.disconnect();
    }

    @Override
    public @NotNull CompletableFuture<Void> publish(final @NotNull PublishPacket packet,
                                                                       final @NotNull MqttTopic topic,
                                                                       final boolean retain,
                                                                       final @Nullable Integer hopCount,
                                                                       final @NotNull MqttQos mqttQos) {
        final Mqtt5Publish publish = buildPublish(packet, topic, retain, hopCount, mqttQos);
        // The publish metrics see the finished message before it goes to the client, even if the send
        // later fails.
        if (publishMetrics != null) {
            publishMetrics.recordOutgoing(publish);
        }
        // The client reports send errors inside its result object, so a completed result that
        // carries an error is turned into an exceptional future here. Callers only need to check
        // the returned future.
        final CompletableFuture<Void> r = new CompletableFuture<>();
        client.publish(publish).whenComplete((res, t) -> {
            if (res != null) {
                if (res.getError().isEmpty()) {
                    r.complete(null);
                } else {
                    r.completeExceptionally(res.getError().get());
                }
            } else {
                r.completeExceptionally(t);
            }
        });
        return r;
    }

    /**
     * Copies the payload and MQTT 5 properties from the packet. Absent optionals are passed to the
     * builder as null.
     */
    private @NotNull Mqtt5Publish buildPublish(final @NotNull PublishPacket packet,
                                                          final @NotNull MqttTopic topic,
                                                          final boolean retain,
                                                          final @Nullable Integer hopCount,
                                                          final @NotNull MqttQos qos) {
        final Mqtt5PublishBuilder.Complete msg = Mqtt5Publish.builder()
                .topic(topic)
                .payload(packet.getPayload().orElse(null))
                .qos(qos)
                .contentType(packet.getContentType().orElse(null))
                .correlationData(packet.getCorrelationData().orElse(null))
                .responseTopic(packet.getResponseTopic().orElse(null))
                .retain(retain)
                .payloadFormatIndicator(Mqtt5Converter.toMqtt5PayloadFormatIndicator(packet.getPayloadFormatIndicator().orElse(null)));
        // With a hop count, the packet's user properties go through Mqtt5Converter.withHopCount
        // together with that count. Without one, they are converted unchanged.
        if (hopCount != null) {
            msg.userProperties(Mqtt5Converter.withHopCount(packet.getUserProperties(), hopCount));
        } else {
            msg.userProperties(Mqtt5Converter.toMqtt5UserProperties(
                    packet.getUserProperties()));
        }
        // The expiry must fit in an unsigned 32-bit value. Anything from 4294967296 (2^32) upward,
        // or no expiry at all, produces a message without expiry.
        if (packet.getMessageExpiryInterval().isPresent() && packet.getMessageExpiryInterval().get() < 4294967296L) {
            msg.messageExpiryInterval(packet.getMessageExpiryInterval().get());
        } else {
            msg.noMessageExpiry();
        }

        return msg.build();
    }

    /**
     * The configured keep-alive is set first so the limiter can override it. The limiter only
     * writes a new value when the configured one is out of range.
     */
    protected @NotNull Mqtt5Connect buildConnect(final @NotNull BridgeEntity bridge) {
        final Mqtt5ConnectBuilder connectBuilder = Mqtt5Connect.builder()
                .cleanStart(bridge.getMqttEntity().isCleanStart())
                .keepAlive(bridge.getMqttEntity().getKeepAlive())
                .sessionExpiryInterval(bridge.getMqttEntity().getSessionExpiry());
        BridgeKeepAliveLimiter.applyKeepAliveLimits(bridge, connectBuilder);
        // A configured remote token is sent on the CONNECT as the user property hmq-bridge-token.
        if (bridge.getRemoteToken() != null) {
            connectBuilder.userProperties()
                    .add("hmq-bridge-token", bridge.getRemoteToken())
                    .applyUserProperties();
        }
        // The send maximum goes into the connect restrictions, which are attached to the connect
        // builder as the last step.
        final Mqtt5ConnectRestrictionsBuilder restrictions = Mqtt5ConnectRestrictions.builder();
        BridgeSendMaximumLimiter.applySendMaximum(bridge, restrictions);
        return connectBuilder.restrictions(restrictions.build())
                .build();
    }

    @Override
    public void onStateChanged(final boolean active) {
        listener.setState(active);
    }

    /**
     * Exposes the underlying asynchronous client itself, so calls made on it bypass this wrapper's
     * futures and metrics.
     */
    public @NotNull Mqtt5AsyncClient getClient() {
        return client;
    }
}
