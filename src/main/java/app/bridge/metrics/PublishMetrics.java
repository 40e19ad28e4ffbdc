/*
 * Measures publish traffic through the bridge. For each message it increments a message count, a
 * byte count and a normalized count that expresses the size in chunks of chunkSize bytes. MQTT 5
 * messages are sized by totalSize, which sums the payload, topic and several properties; outgoing
 * MQTT 3 messages are sized from payload and topic only. All counters are fetched from the
 * registry in the constructor, so instances built on one registry share the same counters.
 */
package app.bridge.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Publish flow metrics.
 */
public class PublishMetrics {

    /**
     * Bytes per normalized message, used as the divisor in chunkCount. With 4096, a 5000-byte
     * message adds two normalized messages.
     */
    private final long chunkSize;
    @NotNull
    private final Counter incomingMessages;
    @NotNull
    private final Counter outgoingMessages;
    @NotNull
    private final Counter normalizedIncomingMessages;
    @NotNull
    private final Counter normalizedOutgoingMessages;
    @NotNull
    private final Counter bytesRead;
    @NotNull
    private final Counter bytesWritten;

    public PublishMetrics(@NotNull MetricRegistry registry, long chunkSize) {
        this.chunkSize = chunkSize;
        this.incomingMessages = registry.counter("com.hivemq.extensions.bridge.messages.incoming.total");
        this.outgoingMessages = registry.counter("com.hivemq.extensions.bridge.messages.outgoing.total");
        this.normalizedIncomingMessages = registry.counter("com.hivemq.extensions.bridge.normalized.messages.incoming.total");
        this.normalizedOutgoingMessages = registry.counter("com.hivemq.extensions.bridge.normalized.messages.outgoing.total");
        this.bytesRead = registry.counter("com.hivemq.extensions.bridge.bytes.read.total");
        this.bytesWritten = registry.counter("com.hivemq.extensions.bridge.bytes.write.total");
    }

    public void recordIncoming(@NotNull Mqtt5Publish message) {
        var size = totalSize(message);
        incomingMessages.inc();
        // A single message adds one to the plain count but may add several to the normalized
        // count, depending on its size.
        normalizedIncomingMessages.inc(chunkCount(size));
        bytesRead.inc(size);
    }

    public void recordOutgoing(@NotNull Mqtt5Publish message) {
        var size = totalSize(message);
        outgoingMessages.inc();
        normalizedOutgoingMessages.inc(chunkCount(size));
        bytesWritten.inc(size);
    }

    /**
     * Records an outgoing MQTT 3 PUBLISH (payload and topic only).
     */
    public void recordOutgoing(@NotNull Mqtt3Publish message) {
        // MQTT 3 publishes carry no properties, so only the payload bytes and the UTF-8 topic
        // bytes count.
        var size = message.getPayloadAsBytes().length + utf8Length(message.getTopic().toString());
        outgoingMessages.inc();
        normalizedOutgoingMessages.inc(chunkCount(size));
        bytesWritten.inc(size);
    }

    /**
     * Works out how many chunks a size spans, rounding up. Example: size 10000 with chunkSize 4096
     * gives 10000 / 4096 ≈ 2.44, and ceil makes that 3. A size of 0 gives 1.
     */
    private long chunkCount(long size) {
        // Each PUBLISH must count as at least one chunk.
        if (size == 0) {
            return 1;
        }
        // Float division, so that Math#ceil rounds a partial chunk up.
        return (int) Math.ceil((size * 1.0f) / chunkSize);
    }

    /**
     * A null string contributes zero bytes. Otherwise the result is the encoded byte count, which
     * can exceed the character count for non-ASCII text.
     */
    private int utf8Length(@Nullable String utf8String) {
        if (utf8String == null) {
            return 0;
        }

        return utf8String.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Adds the byte lengths of the payload, every user property name and value, the topic, and any
     * response topic, correlation data and content type. A present payload format indicator adds
     * one byte. rewind resets each buffer's position to zero, so remaining gives its full length
     * even if the buffer was read before. Example: a 10-byte payload on topic "a/b" with no
     * properties gives 13.
     */
    private long totalSize(@NotNull Mqtt5Publish message) {
        return
          // Payload.
                message.getPayloadAsBytes().length +
                        // User Properties.
                        message.getUserProperties().asList().stream().mapToInt(value -> value.getName().toByteBuffer().rewind().remaining() + value.getValue().toByteBuffer().rewind().remaining()).sum() +
                        // Topic Name.
                        utf8Length(message.getTopic().toString()) +
                        // Response Topic.
                        message.getResponseTopic().map(mqttTopic -> mqttTopic.toString().getBytes(StandardCharsets.UTF_8).length).orElse(0) +
                        // Correlation Data.
                        message.getCorrelationData().map(byteBuffer -> byteBuffer.rewind().remaining()).orElse(0) +
                        // Content Type.
                        message.getContentType().map(value -> value.toByteBuffer().rewind().remaining()).orElse(0) +
                        // Payload Format Indicator.
                        message.getPayloadFormatIndicator().map(v -> 1).orElse(0);
    }
}
