// Stand-in for the MQTT client API the bridge calls: an MQTT 5 CONNECT; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.connect;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import org.jetbrains.annotations.NotNull;

/**
 * This CONNECT holds no simple auth, will publish or enhanced auth mechanism, unlike the
 * library's, whose getters for these return Optionals.
 */
public class Mqtt5Connect {

    private final boolean cleanStart;
    private final int keepAlive;
    private final long sessionExpiryInterval;
    private final @NotNull Mqtt5UserProperties userProperties;
    private final @NotNull Mqtt5ConnectRestrictions restrictions;

    Mqtt5Connect(final boolean cleanStart, final int keepAlive, final long sessionExpiryInterval,
                 final @NotNull Mqtt5UserProperties userProperties, final @NotNull Mqtt5ConnectRestrictions restrictions) {
        this.cleanStart = cleanStart;
        this.keepAlive = keepAlive;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.userProperties = userProperties;
        this.restrictions = restrictions;
    }

    public static @NotNull Mqtt5ConnectBuilder builder() {
        return new Mqtt5ConnectBuilder();
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public @NotNull Mqtt5UserProperties getUserProperties() {
        return userProperties;
    }

    public @NotNull Mqtt5ConnectRestrictions getRestrictions() {
        return restrictions;
    }
}
