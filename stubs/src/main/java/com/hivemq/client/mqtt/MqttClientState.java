// Stand-in for the MQTT client API the bridge calls: the connection state of a client; works over Eclipse Paho.
package com.hivemq.client.mqtt;

public enum MqttClientState {
    /** Never connected, disconnected by the user, or reconnecting was stopped. */
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    /** Waiting for the next reconnect attempt. */
    DISCONNECTED_RECONNECT;

    public boolean isConnected() {
        return this == CONNECTED;
    }

    public boolean isConnectedOrReconnect() {
        return this != DISCONNECTED;
    }
}
