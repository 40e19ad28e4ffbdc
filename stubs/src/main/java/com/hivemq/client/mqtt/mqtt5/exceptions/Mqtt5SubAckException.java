// Stand-in for the MQTT client API the bridge calls: a SUBSCRIBE refused by an MQTT 5 broker; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.exceptions;

import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;

import org.jetbrains.annotations.NotNull;

public class Mqtt5SubAckException extends RuntimeException {

    private final @NotNull Mqtt5SubAck subAck;

    public Mqtt5SubAckException(final @NotNull Mqtt5SubAck subAck) {
        super("SUBACK contained an Error Code: " + subAck.getReasonCodes() + ".");
        this.subAck = subAck;
    }

    public @NotNull Mqtt5SubAck getMqttMessage() {
        return subAck;
    }
}
