// Stand-in for the MQTT client API the bridge calls: one MQTT 5 user property (name and value); works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.datatypes;

import com.hivemq.client.mqtt.datatypes.MqttUtf8String;

import org.jetbrains.annotations.NotNull;

public class Mqtt5UserProperty {

    private final @NotNull MqttUtf8String name;
    private final @NotNull MqttUtf8String value;

    private Mqtt5UserProperty(final @NotNull MqttUtf8String name, final @NotNull MqttUtf8String value) {
        this.name = name;
        this.value = value;
    }

    public static @NotNull Mqtt5UserProperty of(final @NotNull String name, final @NotNull String value) {
        return new Mqtt5UserProperty(MqttUtf8String.of(name), MqttUtf8String.of(value));
    }

    public @NotNull MqttUtf8String getName() {
        return name;
    }

    public @NotNull MqttUtf8String getValue() {
        return value;
    }
}
