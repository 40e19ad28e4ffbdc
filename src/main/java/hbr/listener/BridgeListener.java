/*
 * Shared base for the connection listeners of a bridge client. onConnected records and logs each
 * connect. onDisconnected either stops reconnecting when the stop flag is set, or records, logs
 * and re-enables reconnecting before the subclass's onReconnect chooses a limit or a delay. The
 * active flag is volatile, so callback threads see the latest value written by setState.
 */
package hbr.listener;

import com.hivemq.client.mqtt.MqttClientConfig;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import app.bridge.metrics.BridgeMetrics;
import bridge.log.BridgeMessageLogger;
import bridge.state.StateFlag;

import org.jetbrains.annotations.NotNull;

/**
 * Follows the connection of one bridge client: counts and logs connects and disconnects and
 * decides about reconnecting. Once the stop flag is set, a disconnect ends reconnecting and is
 * neither counted nor logged.
 */
public abstract class BridgeListener implements MqttClientConnectedListener, MqttClientDisconnectedListener {

    protected final @NotNull BridgeMetrics metrics;
    protected final @NotNull BridgeMessageLogger messageLogger;
    protected final @NotNull BridgeEntity bridge;
    protected final @NotNull StateFlag stopFlag;
    protected final @NotNull String clientId;
    /**
     * Set once start-up has finished.
     */
    protected volatile boolean active;

    protected BridgeListener(
            final @NotNull BridgeMetrics metrics,
            final @NotNull BridgeMessageLogger messageLogger,
            final @NotNull BridgeEntity bridge,
            final @NotNull StateFlag stopFlag,
            final @NotNull String clientId) {
        this.metrics = metrics;
        this.messageLogger = messageLogger;
        this.bridge = bridge;
        this.stopFlag = stopFlag;
        this.clientId = clientId;
    }

    public void setState(final boolean active) {
        this.active = active;
    }

    @Override
    public void onConnected(final @NotNull MqttClientConnectedContext context) {
        metrics.recordConnect(bridge.getName(), clientId);
        messageLogger.logConnect(clientId, remoteAddress(context.getClientConfig()));
    }

    @Override
    public void onDisconnected(final @NotNull MqttClientDisconnectedContext context) {
        // Checked first, so a disconnect during stopping turns reconnecting off and skips the
        // metrics and the log.
        if (stopFlag.isSet()) {
            context.getReconnector().reconnect(false);
            return;
        }
        metrics.recordDisconnect(bridge.getName(), clientId);
        // String.valueOf turns a cause without a message into the text "null" instead of passing
        // null to the logger.
        messageLogger.logDisconnect(clientId, String.valueOf(context.getCause().getMessage()), remoteAddress(context.getClientConfig()));
        // Reconnecting is switched on before onReconnect, so a subclass only acts to give up or to
        // set a delay; one that returns at once keeps the client's default reconnect.
        context.getReconnector().reconnect(true);
        context.getReconnector().resubscribeIfSessionPresent(bridge.getMqttEntity().getAlwaysResubscribe());
        onReconnect(context);
    }

    /**
     * Decides about the reconnect of a client that is not stopping.
     */
    protected abstract void onReconnect(@NotNull MqttClientDisconnectedContext context);

    /**
     * Host and port joined by a colon, such as broker:1883, used as the log's remote address.
     */
    private static @NotNull String remoteAddress(final @NotNull MqttClientConfig config) {
        return config.getServerHost() + ":" + config.getServerPort();
    }
}
