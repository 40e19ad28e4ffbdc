/*
 * Turns a bridge's configured topics into the shared subscription filters its clients subscribe
 * with. Only topics in SUB mode are kept, and each filter is wrapped in an MQTT shared
 * subscription whose group name is the bridge name. Clients of one bridge then share delivery of
 * matching messages instead of each receiving a copy. The mapper holds no state, and the result
 * keeps the order of the configured topics.
 */
package app.bridge.routing;

import com.hivemq.client.mqtt.datatypes.MqttSharedTopicFilter;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TopicFilterMapper {

    @NotNull
    private final static Logger logger = LoggerFactory.getLogger(TopicFilterMapper.class);

    @Inject
    public TopicFilterMapper() {
    }

    @NotNull
    public List<MqttSharedTopicFilter> toSubscriptionFilters(@NotNull BridgeEntity bridgeEntity) {
        // A null topic list throws NullPointerException with this message. An empty list gives an
        // empty result.
        Objects.requireNonNull(bridgeEntity.getTopicEntities(), "MQTT topics for subscription mapping must be available");

        // Example: bridge "b1" with SUB topic "sensors/#" yields the shared filter
        // "$share/b1/sensors/#".
        final List<MqttSharedTopicFilter> list = bridgeEntity.getTopicEntities().stream()
                .filter(topicEntity -> topicEntity.getMqttMode() == MqttMode.SUB)
                .map(TopicEntity::getTopicFilter)
                .map(topicFilter -> MqttSharedTopicFilter.of(bridgeEntity.getName(), topicFilter))
                .collect(Collectors.toList());

        logger.debug("Bridge Extension: Add " + list.size() + " topic filter to subscribe for the \"" + bridgeEntity.getName() + "\" Bridge.");

        return list;
    }
}
