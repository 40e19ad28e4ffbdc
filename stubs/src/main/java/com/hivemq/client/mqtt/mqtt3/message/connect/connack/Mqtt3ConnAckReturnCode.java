// Stand-in for the MQTT client API the bridge calls: the MQTT 3.1.1 CONNACK return codes; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3.message.connect.connack;

import org.jetbrains.annotations.Nullable;

/** In code order: the ordinal is the MQTT code. */
public enum Mqtt3ConnAckReturnCode {
    SUCCESS,
    UNSUPPORTED_PROTOCOL_VERSION,
    IDENTIFIER_REJECTED,
    SERVER_UNAVAILABLE,
    BAD_USER_NAME_OR_PASSWORD,
    NOT_AUTHORIZED;

    /** Null for an unknown code. */
    public static @Nullable Mqtt3ConnAckReturnCode fromCode(final int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
