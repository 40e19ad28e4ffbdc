// Stand-in for the MQTT client API the bridge calls: builds an MQTT 5 client; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5;

import com.hivemq.client.mqtt.MqttClientBuilderBase;

import org.jetbrains.annotations.NotNull;

public class Mqtt5ClientBuilder extends MqttClientBuilderBase<Mqtt5ClientBuilder> {

    Mqtt5ClientBuilder() {}

    public @NotNull Mqtt5AsyncClient buildAsync() {
        return new Mqtt5AsyncClient(this);
    }
}
