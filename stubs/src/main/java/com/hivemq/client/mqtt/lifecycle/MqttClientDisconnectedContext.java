// Stand-in for the MQTT client API the bridge calls: what a disconnected listener is told; works over Eclipse Paho.
package com.hivemq.client.mqtt.lifecycle;

import com.hivemq.client.mqtt.MqttClientConfig;

import org.jetbrains.annotations.NotNull;

public interface MqttClientDisconnectedContext {

    @NotNull MqttClientConfig getClientConfig();

    /**
     * Why: a ConnAck exception, Paho's exception (network, TLS, lost connection), or a
     * MqttClientStateException after a user disconnect.
     */
    @NotNull Throwable getCause();

    @NotNull MqttClientReconnector getReconnector();
}
