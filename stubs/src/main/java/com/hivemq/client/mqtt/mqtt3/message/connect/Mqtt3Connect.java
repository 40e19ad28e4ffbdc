// Stand-in for the MQTT client API the bridge calls: an MQTT 3.1.1 CONNECT; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3.message.connect;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike the HiveMQ interface, this stub has no simple auth or will publish getters.
 */
public class Mqtt3Connect {

    private final boolean cleanSession;
    private final int keepAlive;
    private final @NotNull Mqtt3ConnectRestrictions restrictions;

    Mqtt3Connect(final boolean cleanSession, final int keepAlive, final @NotNull Mqtt3ConnectRestrictions restrictions) {
        this.cleanSession = cleanSession;
        this.keepAlive = keepAlive;
        this.restrictions = restrictions;
    }

    public static @NotNull Mqtt3ConnectBuilder builder() {
        return new Mqtt3ConnectBuilder();
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public @NotNull Mqtt3ConnectRestrictions getRestrictions() {
        return restrictions;
    }
}
