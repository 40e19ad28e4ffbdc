// Stand-in for the MQTT client API the bridge calls: builds MQTT 3.1.1 connect restrictions; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3.message.connect;

import org.jetbrains.annotations.NotNull;

public class Mqtt3ConnectRestrictionsBuilder {

    private int sendMaximum;

    Mqtt3ConnectRestrictionsBuilder() {}

    public @NotNull Mqtt3ConnectRestrictionsBuilder sendMaximum(final int sendMaximum) {
        if (sendMaximum < 1 || sendMaximum > 65535) {
            throw new IllegalArgumentException("Send maximum must be between 1 and 65535, but was " + sendMaximum + ".");
        }
        this.sendMaximum = sendMaximum;
        return this;
    }

    public @NotNull Mqtt3ConnectRestrictions build() {
        return new Mqtt3ConnectRestrictions(sendMaximum);
    }
}
