/*
 * Bounds reconnects during a blocking start. The base class does the connect and disconnect
 * bookkeeping and then calls onReconnect. Here onReconnect compares the reconnector's attempt
 * count with a limit, and then either gives up or waits a fixed delay. Once setState(true) marks
 * start-up as done, it leaves the reconnector as the base class set it.
 */
package hbr.listener;

import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import app.bridge.metrics.BridgeMetrics;
import bridge.log.BridgeMessageLogger;
import bridge.state.StateFlag;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Listener of a blocking start: until start-up has finished, a client gets maxReconnectAttempts
 * reconnects, reconnectDelay seconds apart, and then gives up, which fails the start. Afterwards it
 * reconnects without limit.
 */
public class BlockingStartListener extends BridgeListener {

    private final int maxReconnectAttempts;
    private final int reconnectDelay;

    public BlockingStartListener(
            final @NotNull BridgeMetrics metrics,
            final @NotNull BridgeMessageLogger messageLogger,
            final @NotNull BridgeEntity bridge,
            final @NotNull StateFlag stopFlag,
            final @NotNull String clientId,
            final int maxReconnectAttempts,
            final int reconnectDelay) {
        super(metrics, messageLogger, bridge, stopFlag, clientId);
        this.maxReconnectAttempts = maxReconnectAttempts;
        this.reconnectDelay = reconnectDelay;
    }

    @Override
    protected void onReconnect(final @NotNull MqttClientDisconnectedContext context) {
        // After start-up the base class has already switched reconnecting on, so returning keeps
        // the client's own back-off with no attempt limit.
        if (active) {
            return;
        }
        // Uses >=, so a limit of 0 gives up at the first failure.
        if (context.getReconnector().getAttempts() >= maxReconnectAttempts) {
            context.getReconnector().reconnect(false);
        } else {
            context.getReconnector().delay(reconnectDelay, TimeUnit.SECONDS);
        }
    }
}
