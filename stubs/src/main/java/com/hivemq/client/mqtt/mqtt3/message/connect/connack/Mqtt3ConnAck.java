// Stand-in for the MQTT client API the bridge calls: an MQTT 3.1.1 CONNACK; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3.message.connect.connack;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class Mqtt3ConnAck {

    private final @NotNull Mqtt3ConnAckReturnCode returnCode;

    public Mqtt3ConnAck(final @NotNull Mqtt3ConnAckReturnCode returnCode) {
        this.returnCode = Objects.requireNonNull(returnCode, "Return code");
    }

    public @NotNull Mqtt3ConnAckReturnCode getReturnCode() {
        return returnCode;
    }
}
