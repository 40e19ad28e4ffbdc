// Stand-in for the MQTT client API the bridge calls: an MQTT 5 CONNACK; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.connect.connack;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class Mqtt5ConnAck {

    private final @NotNull Mqtt5ConnAckReasonCode reasonCode;

    public Mqtt5ConnAck(final @NotNull Mqtt5ConnAckReasonCode reasonCode) {
        this.reasonCode = Objects.requireNonNull(reasonCode, "Reason code");
    }

    public @NotNull Mqtt5ConnAckReasonCode getReasonCode() {
        return reasonCode;
    }
}
