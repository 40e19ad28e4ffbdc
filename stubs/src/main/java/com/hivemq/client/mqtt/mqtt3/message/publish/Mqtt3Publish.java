// Stand-in for the MQTT client API the bridge calls: an MQTT 3.1.1 PUBLISH; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3.message.publish;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Mqtt3Publish {

    private final @NotNull MqttTopic topic;
    private final byte @NotNull [] payload;
    private final @NotNull MqttQos qos;
    private final boolean retain;

    private Mqtt3Publish(final @NotNull Builder b) {
        // Without a topic, build() fails here with NullPointerException at run time; HiveMQ's
        // builder offers build() only once a topic has been set, so there the omission does not
        // compile.
        topic = Objects.requireNonNull(b.topic, "Topic");
        payload = b.payload;
        qos = b.qos;
        retain = b.retain;
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    public @NotNull MqttTopic getTopic() {
        return topic;
    }

    public byte @NotNull [] getPayloadAsBytes() {
        return payload.clone();
    }

    public @NotNull MqttQos getQos() {
        return qos;
    }

    public boolean isRetain() {
        return retain;
    }

    /** Defaults: no payload, QoS 1, no retain. */
    public static class Builder {
        private @Nullable MqttTopic topic;
        private byte @NotNull [] payload = new byte[0];
        private @NotNull MqttQos qos = MqttQos.AT_LEAST_ONCE;
        private boolean retain;

        public @NotNull Builder topic(final @NotNull MqttTopic topic) {
            this.topic = topic;
            return this;
        }

        /** Copies the remaining bytes (null: no payload); the buffer's position is not changed. */
        public @NotNull Builder payload(final @Nullable ByteBuffer payload) {
            this.payload = new byte[payload == null ? 0 : payload.remaining()];
            if (payload != null) {
                payload.duplicate().get(this.payload);
            }
            return this;
        }

        public @NotNull Builder qos(final @NotNull MqttQos qos) {
            this.qos = Objects.requireNonNull(qos, "QoS");
            return this;
        }

        public @NotNull Builder retain(final boolean retain) {
            this.retain = retain;
            return this;
        }

        public @NotNull Mqtt3Publish build() {
            return new Mqtt3Publish(this);
        }
    }
}
