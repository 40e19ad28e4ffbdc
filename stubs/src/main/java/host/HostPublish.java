// Stand-in for the host's PUBLISH values: an immutable publish (modifiable copies for interceptors), its builder and user properties.
package host;

import com.hivemq.extension.sdk.api.packets.general.ModifiableUserProperties;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.general.UserProperty;
import com.hivemq.extension.sdk.api.packets.publish.ModifiablePublishPacket;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;
import com.hivemq.extension.sdk.api.services.publish.Publish;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class HostPublish implements Publish, ModifiablePublishPacket {

    private final @NotNull String topic;
    private final @NotNull Qos qos;
    private final boolean retain;
    private final @Nullable ByteBuffer payload;
    private final @Nullable String contentType;
    private final @Nullable ByteBuffer correlationData;
    private final @Nullable String responseTopic;
    private final @Nullable PayloadFormatIndicator payloadFormatIndicator;
    private final @Nullable Long messageExpiryInterval;
    private final @NotNull Properties userProperties;

    private HostPublish(final @NotNull HostPublish p, final @NotNull Properties userProperties) {
        this(p.topic, p.qos, p.retain, p.payload, p.contentType, p.correlationData, p.responseTopic,
                p.payloadFormatIndicator, p.messageExpiryInterval, userProperties);
    }

    private HostPublish(
            final @NotNull String topic,
            final @NotNull Qos qos,
            final boolean retain,
            final @Nullable ByteBuffer payload,
            final @Nullable String contentType,
            final @Nullable ByteBuffer correlationData,
            final @Nullable String responseTopic,
            final @Nullable PayloadFormatIndicator payloadFormatIndicator,
            final @Nullable Long messageExpiryInterval,
            final @NotNull Properties userProperties) {
        this.topic = topic;
        this.qos = qos;
        this.retain = retain;
        this.payload = payload;
        this.contentType = contentType;
        this.correlationData = correlationData;
        this.responseTopic = responseTopic;
        this.payloadFormatIndicator = payloadFormatIndicator;
        this.messageExpiryInterval = messageExpiryInterval;
        this.userProperties = userProperties;
    }

    /** The publish itself if the host built it, else a copy. */
    static @NotNull HostPublish of(final @NotNull PublishPacket p) {
        if (p instanceof HostPublish) {
            return (HostPublish) p;
        }
        final Builder b = new Builder().topic(p.getTopic()).qos(p.getQos()).retain(p.getRetain())
                .contentType(p.getContentType().orElse(null))
                .correlationData(p.getCorrelationData().orElse(null))
                .responseTopic(p.getResponseTopic().orElse(null))
                .payloadFormatIndicator(p.getPayloadFormatIndicator().orElse(null));
        p.getPayload().ifPresent(b::payload);
        p.getMessageExpiryInterval().ifPresent(b::messageExpiryInterval);
        p.getUserProperties().asList().forEach(u -> b.userProperty(u.getName(), u.getValue()));
        return b.build();
    }

    /** A copy whose user properties an interceptor may change. */
    @NotNull HostPublish modifiable() {
        return new HostPublish(this, new Properties(new ArrayList<>(userProperties.list), true));
    }

    /** An immutable copy. */
    @NotNull HostPublish frozen() {
        return new HostPublish(this, new Properties(List.copyOf(userProperties.list), false));
    }

    @Override
    public @NotNull String getTopic() {
        return topic;
    }

    @Override
    public @NotNull Qos getQos() {
        return qos;
    }

    @Override
    public boolean getRetain() {
        return retain;
    }

    @Override
    public @NotNull Optional<ByteBuffer> getPayload() {
        return readOnly(payload);
    }

    @Override
    public @NotNull ModifiableUserProperties getUserProperties() {
        return userProperties;
    }

    @Override
    public @NotNull Optional<String> getContentType() {
        return Optional.ofNullable(contentType);
    }

    @Override
    public @NotNull Optional<ByteBuffer> getCorrelationData() {
        return readOnly(correlationData);
    }

    @Override
    public @NotNull Optional<String> getResponseTopic() {
        return Optional.ofNullable(responseTopic);
    }

    @Override
    public @NotNull Optional<PayloadFormatIndicator> getPayloadFormatIndicator() {
        return Optional.ofNullable(payloadFormatIndicator);
    }

    @Override
    public @NotNull Optional<Long> getMessageExpiryInterval() {
        return Optional.ofNullable(messageExpiryInterval);
    }

    /** As the local client prints it: {@code <topic> '<payload>' qos=<n> retain=<b> [name=value, ...]}. */
    @Override
    public @NotNull String toString() {
        final String text = payload == null ? "" : StandardCharsets.UTF_8.decode(payload.duplicate()).toString();
        return topic + " '" + text + "' qos=" + qos.getQosNumber() + " retain=" + retain + " " + userProperties;
    }

    private static @NotNull String checkTopic(final @NotNull String topic) {
        if (topic.isEmpty() || topic.contains("+") || topic.contains("#") || topic.contains("\u0000")) {
            throw new IllegalArgumentException("'" + topic + "' is no topic to publish to: it must not be empty nor contain + # or U+0000");
        }
        return topic;
    }

    private static @NotNull Optional<ByteBuffer> readOnly(final @Nullable ByteBuffer buffer) {
        return buffer == null ? Optional.empty() : Optional.of(buffer.asReadOnlyBuffer());
    }

    private static @Nullable ByteBuffer copy(final @Nullable ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        final ByteBuffer copy = ByteBuffer.allocate(buffer.remaining()).put(buffer.duplicate());
        return copy.flip().asReadOnlyBuffer();
    }

    private record Property(@NotNull String getName, @NotNull String getValue) implements UserProperty {

        @Override
        public @NotNull String toString() {
            return getName + "=" + getValue;
        }
    }

    private static final class Properties implements ModifiableUserProperties {

        private final @NotNull List<UserProperty> list;
        private final boolean modifiable;

        private Properties(final @NotNull List<UserProperty> list, final boolean modifiable) {
            this.list = list;
            this.modifiable = modifiable;
        }

        @Override
        public @NotNull Optional<String> getFirst(final @NotNull String name) {
            return list.stream().filter(p -> p.getName().equals(name)).map(UserProperty::getValue).findFirst();
        }

        @Override
        public boolean isEmpty() {
            return list.isEmpty();
        }

        @Override
        public @NotNull List<UserProperty> asList() {
            return List.copyOf(list);
        }

        @Override
        public void removeName(final @NotNull String name) {
            if (!modifiable) {
                throw new UnsupportedOperationException("these user properties cannot be changed");
            }
            list.removeIf(p -> p.getName().equals(name));
        }

        @Override
        public @NotNull String toString() {
            return list.stream().map(Object::toString).collect(Collectors.joining(", ", "[", "]"));
        }
    }

    /** A new builder for each publish; the publish it builds shares nothing with it. */
    static final class Builder implements PublishBuilder {

        private @Nullable String topic;
        private @NotNull Qos qos = Qos.AT_MOST_ONCE;
        private boolean retain;
        private @Nullable ByteBuffer payload;
        private @Nullable String contentType;
        private @Nullable ByteBuffer correlationData;
        private @Nullable String responseTopic;
        private @Nullable PayloadFormatIndicator payloadFormatIndicator;
        private @Nullable Long messageExpiryInterval;
        private final @NotNull List<UserProperty> userProperties = new ArrayList<>();

        @Override
        public @NotNull Builder topic(final @NotNull String topic) {
            this.topic = checkTopic(topic);
            return this;
        }

        @Override
        public @NotNull Builder qos(final @NotNull Qos qos) {
            this.qos = Objects.requireNonNull(qos, "qos");
            return this;
        }

        @Override
        public @NotNull Builder retain(final boolean retain) {
            this.retain = retain;
            return this;
        }

        @Override
        public @NotNull Builder payload(final @NotNull ByteBuffer payload) {
            this.payload = copy(Objects.requireNonNull(payload, "payload"));
            return this;
        }

        @Override
        public @NotNull Builder contentType(final @Nullable String contentType) {
            this.contentType = contentType;
            return this;
        }

        @Override
        public @NotNull Builder correlationData(final @Nullable ByteBuffer correlationData) {
            this.correlationData = copy(correlationData);
            return this;
        }

        @Override
        public @NotNull Builder responseTopic(final @Nullable String responseTopic) {
            this.responseTopic = responseTopic == null ? null : checkTopic(responseTopic);
            return this;
        }

        @Override
        public @NotNull Builder payloadFormatIndicator(final @Nullable PayloadFormatIndicator indicator) {
            this.payloadFormatIndicator = indicator;
            return this;
        }

        @Override
        public @NotNull Builder messageExpiryInterval(final long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("the message expiry interval must not be negative: " + seconds);
            }
            this.messageExpiryInterval = seconds;
            return this;
        }

        @Override
        public @NotNull Builder userProperty(final @NotNull String name, final @NotNull String value) {
            userProperties.add(new Property(Objects.requireNonNull(name, "name"), Objects.requireNonNull(value, "value")));
            return this;
        }

        @Override
        public @NotNull HostPublish build() {
            if (topic == null) {
                throw new IllegalStateException("a publish needs a topic");
            }
            return new HostPublish(topic, qos, retain, payload, contentType, correlationData, responseTopic,
                    payloadFormatIndicator, messageExpiryInterval, new Properties(List.copyOf(userProperties), false));
        }
    }
}
