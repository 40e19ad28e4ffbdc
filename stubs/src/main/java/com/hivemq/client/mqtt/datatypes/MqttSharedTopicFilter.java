// Stand-in for the MQTT client API the bridge calls: a shared subscription filter "$share/<shareName>/<filter>"; works over Eclipse Paho.
package com.hivemq.client.mqtt.datatypes;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Its text is "$share/&lt;shareName&gt;/&lt;filter&gt;"; {@link #matches} uses the filter part only.
 */
public class MqttSharedTopicFilter extends MqttTopicFilter {

    private MqttSharedTopicFilter(final @NotNull String shareName, final @NotNull String filter) {
        super("$share/" + shareName + "/" + filter, filter);
    }

    public static @NotNull MqttSharedTopicFilter of(final @NotNull String shareName, final @NotNull String filter) {
        Objects.requireNonNull(shareName, "Share name");
        Objects.requireNonNull(filter, "Topic filter");
        if (shareName.isEmpty()) {
            throw new IllegalArgumentException("Share name must be at least one character long.");
        }
        for (int i = 0; i < shareName.length(); i++) {
            final char c = shareName.charAt(i);
            if (c == '/' || c == '+' || c == '#') {
                throw new IllegalArgumentException("Share name [" + shareName + "] must not contain the character (" + c + "), found at index " + i + ".");
            }
        }
        return new MqttSharedTopicFilter(shareName, filter);
    }
}
