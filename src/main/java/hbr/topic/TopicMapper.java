package hbr.topic;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the topic entity of a bridge for a topic and applies its destination and QoS limit.
 */
public final class TopicMapper {

    private static final @NotNull Pattern PLACEHOLDER = Pattern.compile("\\{([^}]*)}");

    private TopicMapper() {
    }

    /**
     * The first topic entity of the mode whose filter matches the topic and none of whose
     * excludes does, else null.
     */
    public static @Nullable TopicEntity findTopicEntity(
            final @NotNull BridgeEntity bridge,
            final @NotNull MqttTopic topic,
            final @NotNull MqttMode mode) {
        for (final TopicEntity topicEntity : bridge.getTopicEntities()) {
            if (topicEntity.getMqttMode() == mode
                    && MqttTopicFilter.of(topicEntity.getTopicFilter()).matches(topic)
                    && !isExcluded(topicEntity, topic)) {
                return topicEntity;
            }
        }
        return null;
    }

    private static boolean isExcluded(final @NotNull TopicEntity topicEntity, final @NotNull MqttTopic topic) {
        if (!topicEntity.getExcludedFilter().isEmpty() && MqttTopicFilter.of(topicEntity.getExcludedFilter()).matches(topic)) {
            return true;
        }
        return topicEntity.getExcludedFilters().stream()
                .anyMatch(exclude -> !exclude.isEmpty() && MqttTopicFilter.of(exclude).matches(topic));
    }

    /**
     * An empty destination keeps the topic.
     */
    public static @NotNull MqttTopic mapTopic(
            final @NotNull TopicEntity topicEntity,
            final @NotNull BridgeEntity bridge,
            final @NotNull MqttTopic topic) {
        return mapTopic(bridge, topic, topicEntity.getDestinationTopic());
    }

    /**
     * Fills the destination template: {#} is the whole topic, {N} its N-th level counted from 1,
     * {bridge.name} the bridge's name. Example: "out/{bridge.name}/{2}" with bridge "b" and topic
     * "a/c/d" gives "out/b/c".
     *
     * @throws IllegalArgumentException for an unknown placeholder, a level the topic lacks or a
     *                                  result that is no valid topic
     */
    public static @NotNull MqttTopic mapTopic(
            final @NotNull BridgeEntity bridge,
            final @NotNull MqttTopic topic,
            final @NotNull String destination) {
        if (destination.isEmpty()) {
            return topic;
        }
        final String[] levels = topic.toString().split("/", -1);
        final Matcher matcher = PLACEHOLDER.matcher(destination);
        final StringBuilder mapped = new StringBuilder();
        while (matcher.find()) {
            final String placeholder = matcher.group(1);
            final String value;
            if (placeholder.equals("#")) {
                value = topic.toString();
            } else if (placeholder.equals("bridge.name")) {
                value = bridge.getName();
            } else if (placeholder.matches("[0-9]{1,9}")) {
                final int level = Integer.parseInt(placeholder);
                if (level < 1 || level > levels.length) {
                    throw new IllegalArgumentException("The destination '" + destination + "' uses level {" + level
                            + "}, but the topic '" + topic + "' has " + levels.length + " levels.");
                }
                value = levels[level - 1];
            } else {
                throw new IllegalArgumentException("The destination '" + destination
                        + "' contains the unknown placeholder '{" + placeholder + "}'.");
            }
            matcher.appendReplacement(mapped, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(mapped);
        return MqttTopic.of(mapped.toString());
    }

    /**
     * The lower of the message's QoS and the entity's max-qos.
     */
    public static @NotNull MqttQos mapQos(final @NotNull TopicEntity topicEntity, final @NotNull Qos qos) {
        return MqttQos.values()[Math.min(qos.ordinal(), topicEntity.getMaxQos().ordinal())];
    }

    public static @NotNull Qos mapQos(final @NotNull TopicEntity topicEntity, final @NotNull MqttQos qos) {
        return Qos.values()[Math.min(qos.ordinal(), topicEntity.getMaxQos().ordinal())];
    }
}
