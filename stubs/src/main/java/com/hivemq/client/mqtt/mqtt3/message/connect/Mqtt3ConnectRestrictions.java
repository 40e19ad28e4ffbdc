// Stand-in for the MQTT client API the bridge calls: client-side limits of an MQTT 3.1.1 connection; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3.message.connect;

import org.jetbrains.annotations.NotNull;

public class Mqtt3ConnectRestrictions {

    private final int sendMaximum;

    Mqtt3ConnectRestrictions(final int sendMaximum) {
        this.sendMaximum = sendMaximum;
    }

    public static @NotNull Mqtt3ConnectRestrictionsBuilder builder() {
        return new Mqtt3ConnectRestrictionsBuilder();
    }

    /** Most QoS 1 and 2 publishes awaiting acknowledgement; 0: not set (Paho's default of 10 applies). */
    public int getSendMaximum() {
        return sendMaximum;
    }
}
