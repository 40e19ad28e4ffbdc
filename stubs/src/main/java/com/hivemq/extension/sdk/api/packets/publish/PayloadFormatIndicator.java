// Stand-in for the host's extension API: the MQTT 5 payload format indicator (ordinal = code).
package com.hivemq.extension.sdk.api.packets.publish;

public enum PayloadFormatIndicator {
    UNSPECIFIED,
    UTF_8
}
