// Stand-in for the MQTT client API the bridge calls: builds an MQTT 5 PUBLISH; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.publish;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Mqtt5PublishBuilder {

    Mqtt5PublishBuilder() {}

    /**
     * Only an MqttTopic is taken here, and Complete keeps it final. The library also takes a
     * String topic, lets Complete set the topic again and has a byte-array payload overload.
     */
    public @NotNull Complete topic(final @NotNull MqttTopic topic) {
        return new Complete(Objects.requireNonNull(topic, "Topic"));
    }

    static byte @Nullable [] bytes(final @Nullable ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    /** A builder with a topic; the null-accepting setters take null as "absent". Defaults: QoS 1, no retain. */
    public static class Complete {
        final @NotNull MqttTopic topic;
        byte @Nullable [] payload;
        @NotNull MqttQos qos = MqttQos.AT_LEAST_ONCE;
        boolean retain;
        @Nullable MqttUtf8String contentType;
        byte @Nullable [] correlationData;
        @Nullable MqttTopic responseTopic;
        @Nullable Mqtt5PayloadFormatIndicator payloadFormatIndicator;
        @NotNull Mqtt5UserProperties userProperties = Mqtt5UserProperties.of();
        /** -1: no expiry. */
        long messageExpiryInterval = -1;

        Complete(final @NotNull MqttTopic topic) {
            this.topic = topic;
        }

        /** Copies the remaining bytes; the buffer's position is not changed. */
        public @NotNull Complete payload(final @Nullable ByteBuffer payload) {
            this.payload = bytes(payload);
            return this;
        }

        public @NotNull Complete qos(final @NotNull MqttQos qos) {
            this.qos = Objects.requireNonNull(qos, "QoS");
            return this;
        }

        public @NotNull Complete retain(final boolean retain) {
            this.retain = retain;
            return this;
        }

        public @NotNull Complete contentType(final @Nullable String contentType) {
            this.contentType = contentType == null ? null : MqttUtf8String.of(contentType);
            return this;
        }

        public @NotNull Complete correlationData(final @Nullable ByteBuffer correlationData) {
            // Correlation data of any length is kept here, while the library rejects binary data
            // longer than 65535 bytes with an exception.
            this.correlationData = bytes(correlationData);
            return this;
        }

        public @NotNull Complete responseTopic(final @Nullable String responseTopic) {
            this.responseTopic = responseTopic == null ? null : MqttTopic.of(responseTopic);
            return this;
        }

        public @NotNull Complete payloadFormatIndicator(final @Nullable Mqtt5PayloadFormatIndicator indicator) {
            payloadFormatIndicator = indicator;
            return this;
        }

        public @NotNull Complete userProperties(final @NotNull Mqtt5UserProperties userProperties) {
            this.userProperties = Objects.requireNonNull(userProperties, "User properties");
            return this;
        }

        /** In seconds, 0 to 4294967295. */
        public @NotNull Complete messageExpiryInterval(final long messageExpiryInterval) {
            if (messageExpiryInterval < 0 || messageExpiryInterval > 0xFFFF_FFFFL) {
                throw new IllegalArgumentException("Message expiry interval must be between 0 and 4294967295, but was " + messageExpiryInterval + ".");
            }
            this.messageExpiryInterval = messageExpiryInterval;
            return this;
        }

        public @NotNull Complete noMessageExpiry() {
            messageExpiryInterval = -1;
            return this;
        }

        public @NotNull Mqtt5Publish build() {
            return new Mqtt5Publish(this, null);
        }
    }
}
