// Stand-in for the MQTT client API the bridge calls: the outcome of an MQTT 5 publish; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.publish;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Mqtt5PublishResult {

    private final @Nullable Throwable error;

    public Mqtt5PublishResult(final @Nullable Throwable error) {
        this.error = error;
    }

    /** Present when the broker refused the publish (PUBACK or PUBREC reason code 0x80 or higher). */
    public @NotNull Optional<Throwable> getError() {
        return Optional.ofNullable(error);
    }
}
