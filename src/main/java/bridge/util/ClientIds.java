package bridge.util;

import com.hivemq.client.mqtt.datatypes.MqttClientIdentifier;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;

import org.jetbrains.annotations.NotNull;

public final class ClientIds {

    private ClientIds() {
    }

    /**
     * The client's identifier, or "Unknown Client" when its config holds none.
     */
    public static @NotNull String fromClient(final @NotNull Mqtt5AsyncClient client) {
        return client.getConfig().getClientIdentifier().map(MqttClientIdentifier::toString).orElse("Unknown Client");
    }
}
