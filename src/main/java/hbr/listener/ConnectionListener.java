package hbr.listener;

import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import app.bridge.metrics.BridgeMetrics;
import bridge.log.BridgeMessageLogger;
import bridge.state.StateFlag;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Listener of a start that does not wait: a failed first attempt fails the connect future, so the
 * start goes on while the client keeps reconnecting without limit.
 */
public class ConnectionListener extends BridgeListener {

    private final @NotNull CompletableFuture<Void> connectFuture;

    public ConnectionListener(
            final @NotNull BridgeMetrics metrics,
            final @NotNull BridgeMessageLogger messageLogger,
            final @NotNull BridgeEntity bridge,
            final @NotNull StateFlag stopFlag,
            final @NotNull CompletableFuture<Void> connectFuture,
            final @NotNull String clientId) {
        super(metrics, messageLogger, bridge, stopFlag, clientId);
        this.connectFuture = connectFuture;
    }

    @Override
    public void onConnected(final @NotNull MqttClientConnectedContext context) {
        super.onConnected(context);
        connectFuture.complete(null);
    }

    @Override
    protected void onReconnect(final @NotNull MqttClientDisconnectedContext context) {
        // Only the first failure counts; the future is already done after that.
        connectFuture.completeExceptionally(context.getCause());
    }
}
