/*
 * Picks one of a bridge's clients by hashing the resolved topic string.
 */
package hbr.mqtt;

import bridge.client.BridgeClient;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TopicRouter
{
    public static @NotNull BridgeClient selectBridgeSink(final @NotNull BridgeEntity bridgeEntity, final @NotNull Map<BridgeEntity, List<BridgeClient>> bridgeSinks, final @NotNull MqttTopic resolvedTopic)
    {
            // The bridge must be a key in the map with a non-empty list. The remainder lies in
            // (-size, size), so abs gives a valid index; for example, hash -7 with 3 clients picks
            // index 1.
            final List<BridgeClient> list = bridgeSinks.get(bridgeEntity);
            // the same topic always goes to the same client
            return list.get(Math.abs(resolvedTopic.toString().hashCode() % list.size()));
    }
}
