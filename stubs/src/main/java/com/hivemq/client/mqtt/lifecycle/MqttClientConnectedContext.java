// Stand-in for the MQTT client API the bridge calls: what a connected listener is told; works over Eclipse Paho.
package com.hivemq.client.mqtt.lifecycle;

import com.hivemq.client.mqtt.MqttClientConfig;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface MqttClientConnectedContext {

    @NotNull MqttClientConfig getClientConfig();
}
