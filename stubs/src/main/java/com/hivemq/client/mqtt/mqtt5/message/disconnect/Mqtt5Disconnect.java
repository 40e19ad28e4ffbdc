// Stand-in for the MQTT client API the bridge calls: an MQTT 5 DISCONNECT; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.disconnect;

import java.util.OptionalLong;

import org.jetbrains.annotations.NotNull;

public class Mqtt5Disconnect {

    /** -1: not given. */
    private final long sessionExpiryInterval;

    private Mqtt5Disconnect(final long sessionExpiryInterval) {
        this.sessionExpiryInterval = sessionExpiryInterval;
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    public @NotNull OptionalLong getSessionExpiryInterval() {
        return sessionExpiryInterval < 0 ? OptionalLong.empty() : OptionalLong.of(sessionExpiryInterval);
    }

    public static class Builder {
        private long sessionExpiryInterval = -1;

        /** In seconds, 0 to 4294967295; sent as the DISCONNECT's session expiry interval property. */
        public @NotNull Builder sessionExpiryInterval(final long sessionExpiryInterval) {
            if (sessionExpiryInterval < 0 || sessionExpiryInterval > 0xFFFF_FFFFL) {
                throw new IllegalArgumentException("Session expiry interval must be between 0 and 4294967295, but was " + sessionExpiryInterval + ".");
            }
            this.sessionExpiryInterval = sessionExpiryInterval;
            return this;
        }

        public @NotNull Mqtt5Disconnect build() {
            return new Mqtt5Disconnect(sessionExpiryInterval);
        }
    }
}
