// Stand-in for the host's extension API: the MQTT quality of service levels (ordinal = level).
package com.hivemq.extension.sdk.api.packets.general;

public enum Qos {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE;

    public int getQosNumber() {
        return ordinal();
    }
}
