// Stand-in for the MQTT client API the bridge calls: a CONNECT refused by an MQTT 3.1.1 broker; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3.exceptions;

import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;

import org.jetbrains.annotations.NotNull;

public class Mqtt3ConnAckException extends RuntimeException {

    private final @NotNull Mqtt3ConnAck connAck;

    public Mqtt3ConnAckException(final @NotNull Mqtt3ConnAck connAck) {
        super("CONNECT failed as CONNACK contained an Error Code: " + connAck.getReturnCode() + ".");
        this.connAck = connAck;
    }

    public @NotNull Mqtt3ConnAck getMqttMessage() {
        return connAck;
    }
}
