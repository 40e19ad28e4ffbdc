// Stand-in for the host's extension API: the MQTT protocol versions the bridge tells apart.
package com.hivemq.extension.sdk.api.packets.general;

public enum MqttVersion {
    V_3_1_1,
    V_5
}
