// Stand-in for the MQTT client API the bridge calls: builds an MQTT 3.1.1 CONNECT; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3.message.connect;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Defaults: clean session, keep-alive 60 s, no send maximum. */
public class Mqtt3ConnectBuilder {

    private boolean cleanSession = true;
    private int keepAlive = 60;
    private @NotNull Mqtt3ConnectRestrictions restrictions = new Mqtt3ConnectRestrictions(0);

    Mqtt3ConnectBuilder() {}

    public @NotNull Mqtt3ConnectBuilder cleanSession(final boolean cleanSession) {
        this.cleanSession = cleanSession;
        return this;
    }

    /** In seconds; checked to be 0 to 65535 by {@link #build()}, so a later call may still correct it. */
    public @NotNull Mqtt3ConnectBuilder keepAlive(final int keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public @NotNull Mqtt3ConnectBuilder restrictions(final @NotNull Mqtt3ConnectRestrictions restrictions) {
        this.restrictions = Objects.requireNonNull(restrictions, "Restrictions");
        return this;
    }

    public @NotNull Mqtt3Connect build() {
        if (keepAlive < 0 || keepAlive > 65535) {
            throw new IllegalArgumentException("Keep alive must be between 0 and 65535, but was " + keepAlive + ".");
        }
        return new Mqtt3Connect(cleanSession, keepAlive, restrictions);
    }
}
