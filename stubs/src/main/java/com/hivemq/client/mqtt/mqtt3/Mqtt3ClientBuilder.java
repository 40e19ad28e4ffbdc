// Stand-in for the MQTT client API the bridge calls: builds an MQTT 3.1.1 client; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3;

import com.hivemq.client.mqtt.MqttClientBuilderBase;

import org.jetbrains.annotations.NotNull;

public class Mqtt3ClientBuilder extends MqttClientBuilderBase<Mqtt3ClientBuilder> {

    Mqtt3ClientBuilder() {}

    public @NotNull Mqtt3AsyncClient buildAsync() {
        return new Mqtt3AsyncClient(this);
    }
}
