/*
 * Defines the common surface the bridge uses to connect to, publish to and disconnect from a
 * remote broker, whatever the protocol version. Subclasses supply the client-specific behaviour.
 * The base class holds the shared connect future, the listener, the optional publish metrics and
 * the identifier. The connect future is created by the caller and handed in, so the subclass's
 * connect method and the listener it was given can both complete it.
 */
package bridge.client;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import app.bridge.metrics.BridgeMetrics;
import app.bridge.metrics.PublishMetrics;
import hbr.listener.BridgeListener;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Generic wrapper for MQTT 3/5 clients to use them in the same way.
public abstract class BridgeClient {

    /**
     * Null when publish metrics are not collected, so every subclass must null-check it before
     * recording an outgoing message.
     */
    protected final @Nullable PublishMetrics publishMetrics;
    /**
     * Returned by connect. The same instance lives for the whole client, so it completes at most
     * once per client.
     */
    protected final @NotNull CompletableFuture<Void> connectFuture;
    protected final @NotNull BridgeListener listener;
    protected final @NotNull String identifier;

    BridgeClient(
        final @Nullable PublishMetrics publishMetrics,
        final @NotNull CompletableFuture<Void> connectFuture,
        final @NotNull BridgeListener listener,
        final @NotNull String identifier) {

        this.publishMetrics = publishMetrics;
        this.connectFuture = connectFuture;
        this.listener = listener;
        this.identifier = identifier;
    }

    /// Connects the client to the broker 
    public abstract @NotNull CompletableFuture<Void> connect(
        final @NotNull BridgeMetrics metrics,
        final @NotNull BridgeEntity entity);

    /// Disconnects the client and blocks until done.
    public abstract void disconnectBlocking();

    /// Asynchronously disconnects the bridge.
    public abstract @NotNull CompletableFuture<Void> disconnectAsync();

    /// Publishes a message to the remote broker.
    public abstract @NotNull CompletableFuture<Void> publish(
        final @NotNull PublishPacket packet,
        final @NotNull MqttTopic topic,
        final boolean retain,
        final @Nullable Integer hopCount,
        final @NotNull MqttQos qos);

    /**
     * Forwards a connection state change straight to the listener, which tracks the bridge's up or
     * down state.
     */
    public void onStateChanged(final boolean state) {
        listener.setState(state);
    }

    /**
     * The same id is used as the MQTT client identifier and in log and metric entries.
     */
    public @NotNull String getIdentifier() {
        return identifier;
    }
}
