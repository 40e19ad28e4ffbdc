// Stand-in for the MQTT client API the bridge calls: entry point for MQTT 5 clients; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5;

import org.jetbrains.annotations.NotNull;

public interface Mqtt5Client {

    static @NotNull Mqtt5ClientBuilder builder() {
        return new Mqtt5ClientBuilder();
    }
}
