// Stand-in for the MQTT client API the bridge calls: entry point for MQTT 3.1.1 clients; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3;

import org.jetbrains.annotations.NotNull;

public interface Mqtt3Client {

    static @NotNull Mqtt3ClientBuilder builder() {
        return new Mqtt3ClientBuilder();
    }
}
