/*
 * Converts HiveMQ extension SDK publish properties into their HiveMQ MQTT client counterparts.
 * User properties are copied name by name, optionally with a hop-count property set. The payload
 * format indicator is mapped by its enum position.
 */
package hbr.mqtt;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Mqtt5Converter
{
    public static @NotNull Mqtt5UserProperties toMqtt5UserProperties(@NotNull final UserProperties userProperties)
    {
        return userProperties.isEmpty() ? Mqtt5UserProperties.of() : Mqtt5UserProperties.of(userProperties.asList().stream()
                .map(property -> Mqtt5UserProperty.of(property.getName(), property.getValue())).collect(Collectors.toList()));
    }

    public static @NotNull Mqtt5UserProperties withHopCount(@NotNull final UserProperties userProperties, int hopCount)
    {
        // Any existing hmq-bridge-hop-count entries are dropped before the new one is appended, so
        // the result holds exactly one, placed last. For example, [a=1, hmq-bridge-hop-count=2]
        // with hopCount 3 gives [a=1, hmq-bridge-hop-count=3].
        return userProperties.isEmpty() ? Mqtt5UserProperties.builder().add("hmq-bridge-hop-count", Integer.toString(hopCount)).build() : Mqtt5UserProperties.builder()
                .addAll(userProperties.asList().stream().filter(userProperty -> !userProperty.getName().equals("hmq-bridge-hop-count"))
                        .map(property -> Mqtt5UserProperty.of(property.getName(), property.getValue()))
                        .collect(Collectors.toList()))
                .add("hmq-bridge-hop-count", Integer.toString(hopCount))
                .build();
    }

    public static @Nullable Mqtt5PayloadFormatIndicator toMqtt5PayloadFormatIndicator(@Nullable final PayloadFormatIndicator payloadFormatIndicator)
    {
        if(payloadFormatIndicator == null)
        {
            return null;
        }

        // This maps by ordinal, so the SDK enum's declaration order must match the MQTT 5 codes,
        // where 0 is unspecified and 1 is UTF-8.
        return Mqtt5PayloadFormatIndicator.fromCode(payloadFormatIndicator.ordinal());
    }
}
