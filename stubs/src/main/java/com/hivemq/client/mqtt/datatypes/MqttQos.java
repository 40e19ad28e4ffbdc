// Stand-in for the MQTT client API the bridge calls: the MQTT quality of service levels; works over Eclipse Paho.
package com.hivemq.client.mqtt.datatypes;

/** In code order: the ordinal is the MQTT code. */
public enum MqttQos {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE;

    public int getCode() {
        return ordinal();
    }
}
