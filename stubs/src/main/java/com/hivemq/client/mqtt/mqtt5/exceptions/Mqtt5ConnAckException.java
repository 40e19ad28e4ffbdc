// Stand-in for the MQTT client API the bridge calls: a CONNECT refused by an MQTT 5 broker; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.exceptions;

import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;

import org.jetbrains.annotations.NotNull;

public class Mqtt5ConnAckException extends RuntimeException {

    private final @NotNull Mqtt5ConnAck connAck;

    public Mqtt5ConnAckException(final @NotNull Mqtt5ConnAck connAck) {
        super("CONNECT failed as CONNACK contained an Error Code: " + connAck.getReasonCode() + ".");
        this.connAck = connAck;
    }

    public @NotNull Mqtt5ConnAck getMqttMessage() {
        return connAck;
    }
}
