// Stand-in for the MQTT client API the bridge calls: an MQTT 5 PUBLISH, sent or received; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.publish;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Immutable; the buffers handed out are read-only views positioned at 0. */
public class Mqtt5Publish {

    private final @NotNull MqttTopic topic;
    private final byte @Nullable [] payload;
    private final @NotNull MqttQos qos;
    private final boolean retain;
    private final @Nullable MqttUtf8String contentType;
    private final byte @Nullable [] correlationData;
    private final @Nullable MqttTopic responseTopic;
    private final @Nullable Mqtt5PayloadFormatIndicator payloadFormatIndicator;
    private final @NotNull Mqtt5UserProperties userProperties;
    private final long messageExpiryInterval;
    private final @Nullable Runnable acknowledgement;
    private final @NotNull AtomicBoolean acknowledged = new AtomicBoolean();

    /** Used by the client for received messages: acknowledgement sends the ack (null: nothing to send). */
    public Mqtt5Publish(final @NotNull Mqtt5PublishBuilder.Complete b, final @Nullable Runnable acknowledgement) {
        topic = b.topic;
        payload = b.payload;
        qos = b.qos;
        retain = b.retain;
        contentType = b.contentType;
        correlationData = b.correlationData;
        responseTopic = b.responseTopic;
        payloadFormatIndicator = b.payloadFormatIndicator;
        userProperties = b.userProperties;
        messageExpiryInterval = b.messageExpiryInterval;
        this.acknowledgement = acknowledgement;
    }

    public static @NotNull Mqtt5PublishBuilder builder() {
        return new Mqtt5PublishBuilder();
    }

    public @NotNull MqttTopic getTopic() {
        return topic;
    }

    /** Empty when the message has no payload (or an empty one). */
    public @NotNull Optional<ByteBuffer> getPayload() {
        return payload == null || payload.length == 0 ? Optional.empty() : Optional.of(ByteBuffer.wrap(payload).asReadOnlyBuffer());
    }

    public byte @NotNull [] getPayloadAsBytes() {
        return payload == null ? new byte[0] : payload.clone();
    }

    public @NotNull MqttQos getQos() {
        return qos;
    }

    public boolean isRetain() {
        return retain;
    }

    public @NotNull Mqtt5UserProperties getUserProperties() {
        return userProperties;
    }

    public @NotNull Optional<MqttTopic> getResponseTopic() {
        return Optional.ofNullable(responseTopic);
    }

    public @NotNull Optional<ByteBuffer> getCorrelationData() {
        return correlationData == null ? Optional.empty() : Optional.of(ByteBuffer.wrap(correlationData).asReadOnlyBuffer());
    }

    public @NotNull Optional<MqttUtf8String> getContentType() {
        return Optional.ofNullable(contentType);
    }

    public @NotNull Optional<Mqtt5PayloadFormatIndicator> getPayloadFormatIndicator() {
        return Optional.ofNullable(payloadFormatIndicator);
    }

    public @NotNull OptionalLong getMessageExpiryInterval() {
        return messageExpiryInterval < 0 ? OptionalLong.empty() : OptionalLong.of(messageExpiryInterval);
    }

    /**
     * For a QoS 1 message received on a subscription with manual acknowledgement: sends its PUBACK. Any thread;
     * only the first call counts; no-op otherwise (for QoS 2, Paho sends PUBREC and PUBCOMP by itself).
     */
    public void acknowledge() {
        if (acknowledgement != null && acknowledged.compareAndSet(false, true)) {
            acknowledgement.run();
        }
    }
}
