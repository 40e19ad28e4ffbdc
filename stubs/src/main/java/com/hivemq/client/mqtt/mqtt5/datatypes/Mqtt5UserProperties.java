// Stand-in for the MQTT client API the bridge calls: an ordered list of MQTT 5 user properties (duplicates kept); works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.datatypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Mqtt5UserProperties {

    private static final @NotNull Mqtt5UserProperties EMPTY = new Mqtt5UserProperties(List.of());

    private final @NotNull List<Mqtt5UserProperty> list;

    private Mqtt5UserProperties(final @NotNull Collection<Mqtt5UserProperty> list) {
        this.list = List.copyOf(list);
    }

    public static @NotNull Mqtt5UserProperties of() {
        return EMPTY;
    }

    public static @NotNull Mqtt5UserProperties of(final @NotNull Collection<Mqtt5UserProperty> properties) {
        return new Mqtt5UserProperties(properties);
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    /** Unmodifiable. */
    public @NotNull List<Mqtt5UserProperty> asList() {
        return list;
    }

    /**
     * This builder takes only String name-value pairs and collections, unlike the library's, which
     * can also add a single Mqtt5UserProperty or an MqttUtf8String pair.
     */
    public static class Builder {
        private final @NotNull List<Mqtt5UserProperty> list = new ArrayList<>();

        public @NotNull Builder add(final @NotNull String name, final @NotNull String value) {
            list.add(Mqtt5UserProperty.of(name, value));
            return this;
        }

        public @NotNull Builder addAll(final @NotNull Collection<Mqtt5UserProperty> properties) {
            list.addAll(properties);
            return this;
        }

        public @NotNull Mqtt5UserProperties build() {
            return new Mqtt5UserProperties(list);
        }
    }
}
