package bridge.mapping;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;
import com.hivemq.extension.sdk.api.services.publish.Publish;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import hbr.topic.TopicMapper;

import java.nio.ByteBuffer;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class to create HiveMQ {@link Publish} object from a {@link Mqtt5Publish}) object
 *
 */
@Singleton
public class PublishMapper {

    //-----------------
    // Dependencies
    //-----------------
    private final @NotNull Provider<PublishBuilder> publishBuilderProvider;

    @Inject
    public PublishMapper(final @NotNull Provider<PublishBuilder> publishBuilderProvider) {
        this.publishBuilderProvider = publishBuilderProvider;
    }

    /**
     * Returns the response topic of the given publish as a string.
     *
     * @param publish received v5 publish object
     * @return the response topic, or null if none is set
     */
    public @Nullable String getResponseTopic(final @NotNull Mqtt5Publish publish) {
        if (publish.getResponseTopic().isPresent()) {
            return publish.getResponseTopic().get().toString();
        } else {
            return null;
        }
    }

    /**
     * The numeric code of the client's indicator is used as the index into the SDK enum. The
     * method returns null when the publish carries no indicator.
     */
    public @Nullable PayloadFormatIndicator getPayloadFormatIndicator(final @NotNull Mqtt5Publish publish) {
        if (publish.getPayloadFormatIndicator().isPresent()) {
            return PayloadFormatIndicator.values()[publish.getPayloadFormatIndicator().get().getCode()];
        } else {
            return null;
        }
    }

    public @Nullable String getContentType(final @NotNull Mqtt5Publish publish) {
        if (publish.getContentType().isPresent()) {
            return publish.getContentType().get().toString();
        } else {
            return null;
        }
    }

    /**
     * Creates an HiveMQ {@link Publish} object using the {@link Publish} object coming from the remote MQTT broker.
     * It uses {@link TopicMapper}  to transform the topic and identify static subscriptions or
     * integration topics
     *
     * @param bridge the current configured bridge
     * @param publish received v5 publish object to be copied onto the new Publish object
     * @return an HiveMQ {@link Publish} object
     */
    public @Nullable Publish mapToPublish(final @NotNull BridgeEntity bridge, final @NotNull Mqtt5Publish publish, final @Nullable Integer hopCounter) {

        // Only publishes whose topic matches a static subscription configured for SUB mode are
        // forwarded. Any other topic yields null, and the caller must drop the message.
        final TopicEntity topicConfig = TopicMapper.findTopicEntity(bridge, publish.getTopic(), MqttMode.SUB);
        if (topicConfig == null) {
            return null;
        }

        final MqttTopic topic = TopicMapper.mapTopic(topicConfig, bridge, publish.getTopic());

        // The local publish is retained only when the topic config preserves retain and the
        // incoming publish was retained. In every other case it is not retained.
        boolean retained = false;
        if (topicConfig.isPreserveRetained() &&
                publish.isRetain()) {
            retained = true;
        }

        // A fresh builder is taken from the provider for every message, so no state carries over
        // between mapped publishes.
        final PublishBuilder publishBuilder = publishBuilderProvider.get()
                .topic(topic.toString())
                .contentType(getContentType(publish))
                .correlationData(publish.getCorrelationData().orElse(null))
                .payload(publish.getPayload().orElse(ByteBuffer.allocate(0)))
                .payloadFormatIndicator(getPayloadFormatIndicator(publish))
                .qos(TopicMapper.mapQos(topicConfig, publish.getQos()))
                .responseTopic(getResponseTopic(publish))
                .retain(retained);
        // With no hop counter, user properties are copied as they are, including any hop count
        // property already present. With a counter, that property is replaced by the given value.
        if(hopCounter == null) {
            publish.getUserProperties().asList().forEach(prop -> {
                publishBuilder.userProperty(prop.getName().toString(), prop.getValue().toString());
            });
        } else {
            // Drop any existing hop count property so the key is not sent twice
            publish.getUserProperties().asList()
                    .stream()
                    .filter(prop -> !prop.getName().toString().equals("hmq-bridge-hop-count"))
                    .forEach(prop -> publishBuilder.userProperty(prop.getName().toString(), prop.getValue().toString()));
            // Set the hop count to the given value.
            publishBuilder.userProperty("hmq-bridge-hop-count", hopCounter.toString());
        }
        // Message expiry is set only when the incoming publish has one. Otherwise the builder
        // keeps its own default.
        if (publish.getMessageExpiryInterval().isPresent()) {
            publishBuilder.messageExpiryInterval(publish.getMessageExpiryInterval().getAsLong());
        }

        return publishBuilder.build();
    }
}
