// Stand-in for the MQTT client API the bridge calls: called after a failed connect attempt, a lost connection or a user disconnect; works over Eclipse Paho.
package com.hivemq.client.mqtt.lifecycle;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface MqttClientDisconnectedListener {

    /**
     * Runs on the client's own event thread: must not block. The reconnector may be changed only during this call.
     */
    void onDisconnected(@NotNull MqttClientDisconnectedContext context);
}
