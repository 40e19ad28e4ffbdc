// Stand-in for the MQTT client API the bridge calls: builds an MQTT 5 CONNECT; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.connect;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Defaults: clean start, keep-alive 60 s, session expiry 0, no user properties, no send maximum. */
public class Mqtt5ConnectBuilder {

    private boolean cleanStart = true;
    private int keepAlive = 60;
    private long sessionExpiryInterval;
    private @NotNull Mqtt5UserProperties userProperties = Mqtt5UserProperties.of();
    private @NotNull Mqtt5ConnectRestrictions restrictions = new Mqtt5ConnectRestrictions(0);

    Mqtt5ConnectBuilder() {}

    public @NotNull Mqtt5ConnectBuilder cleanStart(final boolean cleanStart) {
        this.cleanStart = cleanStart;
        return this;
    }

    /** In seconds; checked to be 0 to 65535 by {@link #build()}, so a later call may still correct it. */
    public @NotNull Mqtt5ConnectBuilder keepAlive(final int keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    /** In seconds, 0 to 4294967295. */
    public @NotNull Mqtt5ConnectBuilder sessionExpiryInterval(final long sessionExpiryInterval) {
        if (sessionExpiryInterval < 0 || sessionExpiryInterval > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException("Session expiry interval must be between 0 and 4294967295, but was " + sessionExpiryInterval + ".");
        }
        this.sessionExpiryInterval = sessionExpiryInterval;
        return this;
    }

    public @NotNull UserProperties userProperties() {
        return new UserProperties();
    }

    public @NotNull Mqtt5ConnectBuilder restrictions(final @NotNull Mqtt5ConnectRestrictions restrictions) {
        this.restrictions = Objects.requireNonNull(restrictions, "Restrictions");
        return this;
    }

    public @NotNull Mqtt5Connect build() {
        if (keepAlive < 0 || keepAlive > 65535) {
            throw new IllegalArgumentException("Keep alive must be between 0 and 65535, but was " + keepAlive + ".");
        }
        return new Mqtt5Connect(cleanStart, keepAlive, sessionExpiryInterval, userProperties, restrictions);
    }

    /** The CONNECT's user properties; applying replaces earlier ones. */
    public class UserProperties {
        private final Mqtt5UserProperties.Builder builder = Mqtt5UserProperties.builder();

        public @NotNull UserProperties add(final @NotNull String name, final @NotNull String value) {
            builder.add(name, value);
            return this;
        }

        public @NotNull Mqtt5ConnectBuilder applyUserProperties() {
            userProperties = builder.build();
            return Mqtt5ConnectBuilder.this;
        }
    }
}
