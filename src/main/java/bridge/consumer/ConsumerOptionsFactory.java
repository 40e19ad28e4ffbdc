/*
 * Turns a bridge's PUB-mode topic entities into consumer options holding their topic filters, or
 * returns null when there are none, which the registrar reads as a signal to register no consumer
 * for that bridge.
 */
package bridge.consumer;

import com.hivemq.extension.sdk.api.services.builders.EnterpriseBuilders;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConsumerOptionsFactory {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ConsumerOptionsFactory.class);

    @Inject
    public ConsumerOptionsFactory() {
    }

    @Nullable
    public ConsumerOptions buildConsumerOptions(final @NotNull BridgeEntity bridgeEntity) {
        // A null topic list fails fast with a NullPointerException, while an empty list leads to
        // the null return below.
        Objects.requireNonNull(bridgeEntity.getTopicEntities(), "MQTT topics for publish mapping must be available");
        // Only PUB-mode entities contribute; for example, two PUB entities and one SUB entity give
        // two filters. Duplicate filters are passed through unchanged.
        final String[] topicFilters = bridgeEntity
                .getTopicEntities()
                .stream()
                .filter(entity -> entity.getMqttMode() == MqttMode.PUB)
                .map(TopicEntity::getTopicFilter).toArray(String[]::new);
        if (topicFilters.length != 0) {
            LOG.debug("Bridge Extension: Add {} topic for publishing to remote broker defined by bridge: {} Bridge.",
                    topicFilters.length, bridgeEntity.getName());
            return EnterpriseBuilders
                    .consumerOptions()
                    .topicFilters(topicFilters)
                    .build();
        }
        LOG.debug("Bridge Extension: No topic filter for publishing to remote broker defined by bridge: {} Bridge.",
                bridgeEntity.getName());
        return null;
    }
}
