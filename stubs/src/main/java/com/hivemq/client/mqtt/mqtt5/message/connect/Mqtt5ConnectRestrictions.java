// Stand-in for the MQTT client API the bridge calls: client-side limits of an MQTT 5 connection; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.connect;

import org.jetbrains.annotations.NotNull;

public class Mqtt5ConnectRestrictions {

    private final int sendMaximum;

    Mqtt5ConnectRestrictions(final int sendMaximum) {
        this.sendMaximum = sendMaximum;
    }

    public static @NotNull Mqtt5ConnectRestrictionsBuilder builder() {
        return new Mqtt5ConnectRestrictionsBuilder();
    }

    /** Most QoS 1 and 2 publishes awaiting acknowledgement; 0: not set (the broker's receive maximum applies). */
    public int getSendMaximum() {
        return sendMaximum;
    }
}
