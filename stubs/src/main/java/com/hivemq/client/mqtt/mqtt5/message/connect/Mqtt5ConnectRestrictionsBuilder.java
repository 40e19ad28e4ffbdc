// Stand-in for the MQTT client API the bridge calls: builds MQTT 5 connect restrictions; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.connect;

import org.jetbrains.annotations.NotNull;

public class Mqtt5ConnectRestrictionsBuilder {

    private int sendMaximum;

    Mqtt5ConnectRestrictionsBuilder() {}

    public @NotNull Mqtt5ConnectRestrictionsBuilder sendMaximum(final int sendMaximum) {
        if (sendMaximum < 1 || sendMaximum > 65535) {
            throw new IllegalArgumentException("Send maximum must be between 1 and 65535, but was " + sendMaximum + ".");
        }
        this.sendMaximum = sendMaximum;
        return this;
    }

    public @NotNull Mqtt5ConnectRestrictions build() {
        return new Mqtt5ConnectRestrictions(sendMaximum);
    }
}
