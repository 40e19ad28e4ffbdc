// Stand-in for the MQTT client API the bridge calls: thrown when an operation does not fit the client's state (not connected, stopped); works over Eclipse Paho.
package com.hivemq.client.mqtt.exceptions;

import org.jetbrains.annotations.NotNull;

public class MqttClientStateException extends RuntimeException {

    public MqttClientStateException(final @NotNull String message) {
        super(message);
    }
}
