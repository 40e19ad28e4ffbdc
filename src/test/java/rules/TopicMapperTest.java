/*
 * Checks TopicMapper against one bridge with three topic entries. It tests which entry a topic and
 * mode select, and how a destination template rewrites a topic. It also tests how QoS is lowered
 * to an entry's maximum, both from extension SDK QoS to client QoS and back.
 */
package rules;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;
import hbr.topic.TopicMapper;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static rules.Configs.topic;

class TopicMapperTest {

    /**
     * Entries are tried in this order. For example, a/b/c matches both PUB entries, and the first
     * one is chosen.
     */
    private static final BridgeEntity BRIDGE = Configs.single("",
            topic("PUB", "a/+/c", "<exclude>a/x/c</exclude>")
                    + topic("PUB", "a/#", "<excludes><topic-filter>a/y/#</topic-filter></excludes>")
                    + topic("SUB", "s/#", "<max-qos>1</max-qos>"));

    private static TopicEntity find(final String topic, final MqttMode mode) {
        return TopicMapper.findTopicEntity(BRIDGE, MqttTopic.of(topic), mode);
    }

    private static String map(final String topic, final String destination) {
        return TopicMapper.mapTopic(BRIDGE, MqttTopic.of(topic), destination).toString();
    }

    @Test
    void findTopicEntity() {
        final List<TopicEntity> topics = BRIDGE.getTopicEntities();
        assertSame(topics.get(0), find("a/b/c", MqttMode.PUB), "first match wins");
        assertSame(topics.get(1), find("a/x/c", MqttMode.PUB), "<exclude> skips the first entity");
        assertSame(topics.get(1), find("a", MqttMode.PUB), "# covers the parent level");
        assertNull(find("a/y/z", MqttMode.PUB), "<excludes> skip the second entity");
        assertNull(find("a/b/c/d", MqttMode.SUB), "mode must match");
        assertSame(topics.get(2), find("s/1/2", MqttMode.SUB));
        assertNull(find("s/1", MqttMode.PUB));
        assertNull(find("b/c", MqttMode.PUB), "no filter matches");
    }

    @Test
    void mapTopicTemplates() {
        // An empty destination keeps the topic unchanged.
        assertEquals("a/c/d", map("a/c/d", ""));
        // Level indexes start at 1. For a/c/d, {2} is c and {3} is d, {#} is the whole topic, and
        // {bridge.name} here gives b.
        assertEquals("out/b/c", map("a/c/d", "out/{bridge.name}/{2}"));
        assertEquals("x/a/c/d/d", map("a/c/d", "x/{#}/{3}"));
        assertEquals("r/p$1\\", map("p$1\\/q", "r/{1}"), "values are inserted literally");
        assertEquals("fixed", map("a/c", "fixed"));
    }

    @Test
    void mapTopicRejects() {
        // Each of these is rejected: an unknown placeholder, an index past the last of the three
        // levels, index 0, and a wildcard left in the result.
        assertThrows(IllegalArgumentException.class, () -> map("a/c/d", "x/{foo}"));
        assertThrows(IllegalArgumentException.class, () -> map("a/c/d", "x/{4}"));
        assertThrows(IllegalArgumentException.class, () -> map("a/c/d", "x/{0}"));
        assertThrows(IllegalArgumentException.class, () -> map("a/c/d", "x/+"));
    }

    @Test
    void mapQosTakesTheLowerLevel() {
        final TopicEntity maxOne = BRIDGE.getTopicEntities().get(2);
        // The result is the lower of the message QoS and max-qos 1: EXACTLY_ONCE drops to
        // AT_LEAST_ONCE, and AT_MOST_ONCE stays as it is.
        assertEquals(MqttQos.AT_LEAST_ONCE, TopicMapper.mapQos(maxOne, Qos.EXACTLY_ONCE));
        assertEquals(MqttQos.AT_MOST_ONCE, TopicMapper.mapQos(maxOne, Qos.AT_MOST_ONCE));
        assertEquals(Qos.AT_LEAST_ONCE, TopicMapper.mapQos(maxOne, MqttQos.EXACTLY_ONCE));
        assertEquals(Qos.AT_MOST_ONCE, TopicMapper.mapQos(maxOne, MqttQos.AT_MOST_ONCE));
        assertEquals(Qos.EXACTLY_ONCE, TopicMapper.mapQos(BRIDGE.getTopicEntities().get(0), MqttQos.EXACTLY_ONCE), "default max-qos is 2");
    }
}
