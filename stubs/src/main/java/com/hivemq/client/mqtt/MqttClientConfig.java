// Stand-in for the MQTT client API the bridge calls: the fixed settings of a client; works over Eclipse Paho.
package com.hivemq.client.mqtt;

import com.hivemq.client.mqtt.datatypes.MqttClientIdentifier;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class MqttClientConfig {

    private final @NotNull String host;
    private final int port;
    final @NotNull String identifier;

    MqttClientConfig(final @NotNull String host, final int port, final @NotNull String identifier) {
        this.host = host;
        this.port = port;
        this.identifier = identifier;
    }

    public @NotNull String getServerHost() {
        return host;
    }

    public int getServerPort() {
        return port;
    }

    /** Empty when no identifier was configured. */
    public @NotNull Optional<MqttClientIdentifier> getClientIdentifier() {
        return identifier.isEmpty() ? Optional.empty() : Optional.of(MqttClientIdentifier.of(identifier));
    }
}
