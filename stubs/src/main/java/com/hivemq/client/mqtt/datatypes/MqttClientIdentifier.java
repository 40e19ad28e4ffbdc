// Stand-in for the MQTT client API the bridge calls: an MQTT client identifier; works over Eclipse Paho.
package com.hivemq.client.mqtt.datatypes;

import org.jetbrains.annotations.NotNull;

public class MqttClientIdentifier extends MqttUtf8String {

    private MqttClientIdentifier(final @NotNull String identifier) {
        super(identifier, "Client identifier");
    }

    public static @NotNull MqttClientIdentifier of(final @NotNull String identifier) {
        return new MqttClientIdentifier(identifier);
    }
}
