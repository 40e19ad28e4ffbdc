// Stand-in for the MQTT client API the bridge calls: an MQTT topic name (no wildcards); works over Eclipse Paho.
package com.hivemq.client.mqtt.datatypes;

import org.jetbrains.annotations.NotNull;

public class MqttTopic extends MqttUtf8String {

    private MqttTopic(final @NotNull String topic) {
        super(topic, "Topic");
        if (topic.isEmpty()) {
            throw new IllegalArgumentException("Topic must be at least one character long.");
        }
        for (int i = 0; i < topic.length(); i++) {
            final char c = topic.charAt(i);
            if (c == '+' || c == '#') {
                throw new IllegalArgumentException("Topic [" + topic + "] must not contain the wildcard character (" + c + "), found at index " + i + ".");
            }
        }
    }

    public static @NotNull MqttTopic of(final @NotNull String topic) {
        return new MqttTopic(topic);
    }
}
