// Stand-in for the MQTT client API the bridge calls: the MQTT 5 payload format indicator; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.publish;

import org.jetbrains.annotations.Nullable;

/** In code order: the ordinal is the MQTT code. */
public enum Mqtt5PayloadFormatIndicator {
    UNSPECIFIED,
    UTF_8;

    public int getCode() {
        return ordinal();
    }

    /** Null for an unknown code. */
    public static @Nullable Mqtt5PayloadFormatIndicator fromCode(final int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
