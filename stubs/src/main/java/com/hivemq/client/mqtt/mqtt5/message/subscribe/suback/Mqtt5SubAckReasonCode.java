// Stand-in for the MQTT client API the bridge calls: the MQTT 5 SUBACK reason codes; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.subscribe.suback;

import org.jetbrains.annotations.NotNull;

public enum Mqtt5SubAckReasonCode {
    GRANTED_QOS_0(0x00),
    GRANTED_QOS_1(0x01),
    GRANTED_QOS_2(0x02),
    UNSPECIFIED_ERROR(0x80),
    IMPLEMENTATION_SPECIFIC_ERROR(0x83),
    NOT_AUTHORIZED(0x87),
    TOPIC_FILTER_INVALID(0x8F),
    PACKET_IDENTIFIER_IN_USE(0x91),
    QUOTA_EXCEEDED(0x97),
    SHARED_SUBSCRIPTIONS_NOT_SUPPORTED(0x9E),
    SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED(0xA1),
    WILDCARD_SUBSCRIPTIONS_NOT_SUPPORTED(0xA2);

    private final int code;

    Mqtt5SubAckReasonCode(final int code) {
        this.code = code;
    }

    /** UNSPECIFIED_ERROR for an unknown code. */
    public static @NotNull Mqtt5SubAckReasonCode fromCode(final int code) {
        for (final Mqtt5SubAckReasonCode c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        return UNSPECIFIED_ERROR;
    }
}
