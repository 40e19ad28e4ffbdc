/*
 * Describes one topic mapping of the bridge as bound from XML by JAXB: a topic filter, exclusions,
 * an optional destination topic, the direction mode, a maximum QoS and whether retained flags are
 * kept. Each field starts at the value it keeps when its element is missing, and the getters
 * return the stored values as they are. Exclusions can come from the deprecated single exclude
 * element or from the excludes list, and both remain available side by side.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.extensions.bridge.configuration.adapters.QoSAdapter;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
public class TopicEntity {

    /**
     * required=true marks the filter as mandatory in the XML mapping. The empty string is only the
     * value before binding.
     */
    @XmlElement(name = "filter", required = true)
    private @NotNull String topicFilter = "";

    @Deprecated
    @XmlElement(name = "exclude", defaultValue = "")
    private @NotNull String excludedFilter = "";

    /**
     * The list is created once and never replaced, so JAXB fills it in place. It stays empty when
     * the excludes wrapper is absent, and the constructor leaves it empty too.
     */
    @XmlElementWrapper(name = "excludes")
    @XmlElement(name = "topic-filter")
    private final @NotNull List<String> excludedFilters = new ArrayList<>();

    @XmlElement(name = "destination", defaultValue = "")
    private @NotNull String destinationTopic = "";

    /**
     * PUB is the mode used when no mode element is given.
     */
    @XmlElement(name = "mode", defaultValue = "PUB")
    private @NotNull MqttMode mqttMode = MqttMode.PUB;

    /**
     * The element text is turned into an MqttQos through QoSAdapter. Without the element the field
     * keeps EXACTLY_ONCE, which matches the declared default of 2.
     */
    @XmlJavaTypeAdapter(QoSAdapter.class)
    @XmlElement(name = "max-qos", defaultValue = "2")
    private @NotNull MqttQos maxQos = MqttQos.EXACTLY_ONCE;

    @XmlElement(name = "preserve-retained", defaultValue = "false")
    private boolean preserveRetained = false;

    public TopicEntity() {
    }

    /**
     * This sets every bound field except the exclusion list.
     */
    public TopicEntity(final @NotNull String topicFilter,
                       final @NotNull String excludedFilter,
                       final @NotNull String destinationTopic,
                       final @NotNull MqttMode mqttMode,
                       final @NotNull MqttQos maxQos,
                       final boolean preserveRetained) {

        this.topicFilter = topicFilter;
        this.excludedFilter = excludedFilter;
        this.destinationTopic = destinationTopic;
        this.mqttMode = mqttMode;
        this.maxQos = maxQos;
        this.preserveRetained = preserveRetained;
    }

    public @NotNull String getTopicFilter() {
        return topicFilter;
    }

    public @NotNull String getExcludedFilter() {
        return excludedFilter;
    }

    /**
     * Returns the live list, so changes a caller makes show up in this entity.
     */
    public @NotNull List<String> getExcludedFilters() {
        return excludedFilters;
    }

    public @NotNull String getDestinationTopic() {
        return destinationTopic;
    }

    public @NotNull MqttMode getMqttMode() {
        return mqttMode;
    }

    public @NotNull MqttQos getMaxQos() {
        return maxQos;
    }

    public boolean isPreserveRetained() {
        return preserveRetained;
    }

    @Override
    public @NotNull String toString() {
        return "TopicEntity{" +
                "topicFilter='" + topicFilter + '\'' +
                ", excludedFilter='" + excludedFilter + '\'' +
                ", excludes=" + excludedFilters +
                ", destinationTopic='" + destinationTopic + '\'' +
                ", mqttMode=" + mqttMode +
                ", maxQos=" + maxQos +
                ", preserveRetained=" + preserveRetained +
                '}';
    }
}
