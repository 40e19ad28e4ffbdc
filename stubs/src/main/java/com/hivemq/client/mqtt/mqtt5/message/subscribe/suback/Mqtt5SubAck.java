// Stand-in for the MQTT client API the bridge calls: an MQTT 5 SUBACK; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.subscribe.suback;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Mqtt5SubAck {

    private final @NotNull List<Mqtt5SubAckReasonCode> reasonCodes;

    public Mqtt5SubAck(final @NotNull List<Mqtt5SubAckReasonCode> reasonCodes) {
        this.reasonCodes = List.copyOf(reasonCodes);
    }

    /** One per topic filter of the SUBSCRIBE. */
    public @NotNull List<Mqtt5SubAckReasonCode> getReasonCodes() {
        return reasonCodes;
    }
}
