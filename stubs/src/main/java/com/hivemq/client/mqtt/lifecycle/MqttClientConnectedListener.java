// Stand-in for the MQTT client API the bridge calls: called after every successful connect; works over Eclipse Paho.
package com.hivemq.client.mqtt.lifecycle;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface MqttClientConnectedListener {

    /** Runs on the client's own event thread: must not block. */
    void onConnected(@NotNull MqttClientConnectedContext context);
}
