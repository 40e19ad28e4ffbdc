/*
 * Adapts the MQTT 3 async client to the bridge client contract. connect builds a CONNECT packet
 * from the bridge configuration, sends it, and completes the shared connect future from the
 * outcome, recording failures in bridge metrics. publish turns an extension publish packet into an
 * MQTT 3 publish, records it as outgoing when metrics are present, and relays the result through a
 * new future. Both disconnect methods act only when the client reports connected or reconnecting.
 */
package bridge.client;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3Connect;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectRestrictions;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectRestrictionsBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import app.bridge.metrics.BridgeMetrics;
import app.bridge.metrics.PublishMetrics;
import hbr.listener.BridgeListener;
import hbr.exception.ConnAckException;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT 3 client. MQTT 3 has no user properties, so the hop count passed to publish is never
 * used.
 */
public class Mqtt3BridgeClient extends BridgeClient {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(Mqtt3BridgeClient.class);

    /**
     * Built by the factory with the listener already attached for connect and disconnect events.
     */
    private final @NotNull Mqtt3AsyncClient client;

    Mqtt3BridgeClient(
        final @NotNull Mqtt3AsyncClient client,
        final @Nullable PublishMetrics publishMetrics,
        final @NotNull CompletableFuture<Void> connectFuture,
        final @NotNull BridgeListener listener,
        final @NotNull String clientId) {

        super(publishMetrics, connectFuture, listener, clientId);
        this.client = client;
    }

    @Override
    public @NotNull CompletableFuture<Void> connect(
        final @NotNull BridgeMetrics registry,
        final @NotNull BridgeEntity bridge) {

        // The packet is built on each call from the current configuration, but the returned future
        // is always the shared connectFuture.
        final Mqtt3Connect connect = buildConnect(bridge);

        client.
        connect(connect).
        whenComplete((connAck, throwable) -> {
            // whenComplete supplies either a ConnAck or a throwable, so only one of these two
            // branches takes effect.
            if (connAck != null) { connectFuture.complete(null); }

            if (throwable != null) {
                // A refused CONNACK is wrapped with its return code, while any other failure is
                // wrapped with its message text. Both cases log the failure and record it under
                // the bridge name and identifier before failing the future.
                if (throwable instanceof Mqtt3ConnAckException) {
                    final Mqtt3ConnAck connAckCause = ((Mqtt3ConnAckException) throwable).getMqttMessage();
                    LOG.error("Bridge Extension: Could not connect bridging MQTT client: {} - return code: {}", identifier, connAckCause.getReturnCode());
                    registry.recordConnectFailed(bridge.getName(), identifier);
                    connectFuture.completeExceptionally(new ConnAckException(connAckCause.getReturnCode()));
                } else {
                    LOG.error("Bridge Extension: Could not connect bridging MQTT client: {}", identifier, throwable);
                    registry.recordConnectFailed(bridge.getName(), identifier);
                    connectFuture.completeExceptionally(new ConnAckException(throwable.getMessage()));
                }
            }
        });
        return connectFuture;
    }

    @Override
    public void disconnectBlocking() {
        // In any other state this does nothing, so calling it on a client that never connected is
        // harmless.
        if (client.getState().isConnectedOrReconnect()) {
            client.toBlocking().disconnect();
        }
    }

    @Override
    public @NotNull CompletableFuture<Void> disconnectAsync() {
        if (client.getState().isConnectedOrReconnect()) {
            return client.disconnect();
        }

        // Gives callers an already-completed future, so they can chain on the result the same way
        // in every state.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public @NotNull CompletableFuture<Void> publish(
        final @NotNull PublishPacket packet,
        final @NotNull MqttTopic topic,
        final boolean retain,
        final @Nullable Integer hopCount,
        final @NotNull MqttQos qos) {
            
        final Mqtt3Publish publish = buildPublish(packet, topic, retain, qos);

        // Recorded before sending, so the count includes publishes that later fail.
        if (publishMetrics != null) {
            publishMetrics.recordOutgoing(publish);
        }

        // A separate Void future hides the library's result type. A failure is passed on with the
        // original throwable.
        final CompletableFuture<Void> publishFuture = new CompletableFuture<>();

        client.
        publish(publish).
        whenComplete((mqtt3Publish, throwable) -> {
            if (throwable == null) {
                publishFuture.complete(null);
            }
            else {
                publishFuture.completeExceptionally(throwable);
            }
        });

        return publishFuture;
    }

    private @NotNull Mqtt3Publish buildPublish(
        final @NotNull PublishPacket publishPacket,
        final @NotNull MqttTopic finalTopic,
        final boolean retain,
        final @NotNull MqttQos qos) {

        // Only topic, payload, QoS and retain are carried over from the incoming packet. An absent
        // payload becomes null before it is handed to the builder.
        return Mqtt3Publish.
            builder().
            topic(finalTopic).
            payload(publishPacket.getPayload().orElse(null)).
            qos(qos).
            retain(retain).
            build();
    }

    /**
     * Clean session comes from the clean-start setting and keep alive from the configuration. The
     * keep-alive limiter then gets to adjust the builder, and the send maximum is applied through
     * the connect restrictions before building.
     */
    protected @NotNull Mqtt3Connect buildConnect(final @NotNull BridgeEntity bridge) {
        final Mqtt3ConnectBuilder connectBuilder = Mqtt3Connect.
            builder().
            cleanSession(bridge.getMqttEntity().isCleanStart()).
            keepAlive(bridge.getMqttEntity().getKeepAlive());

        BridgeKeepAliveLimiter.applyKeepAliveLimits(bridge, connectBuilder);

        final Mqtt3ConnectRestrictionsBuilder restrictionsBuilder = Mqtt3ConnectRestrictions.builder();

        BridgeSendMaximumLimiter.applySendMaximum(bridge, restrictionsBuilder);

        return connectBuilder.
            restrictions(restrictionsBuilder.build()).
            build();
    }

    @Override
    public void onStateChanged(final boolean state) {
        listener.setState(state);
    }
}
