// Stand-in for the MQTT client API the bridge calls: signals that an operation was lost with an expired session; works over Eclipse Paho.
package com.hivemq.client.mqtt.exceptions;

import org.jetbrains.annotations.NotNull;

public class MqttSessionExpiredException extends RuntimeException {

    public MqttSessionExpiredException(final @NotNull String message) {
        super(message);
    }
}
