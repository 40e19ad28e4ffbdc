/*
 * JAXB fills the two annotated fields from key and value elements; the accessor type NONE binds
 * nothing else, and toString shows both values.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

/**
 * One key and value pair of an internal option.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class OptionEntity {

    /**
     * Starts empty rather than null, so the getters keep their not-null promise when no element is
     * bound.
     */
    @XmlElement(name = "key", required = true)
    private @NotNull String key = "";

    @XmlElement(name = "value", required = true)
    private @NotNull String value = "";

    public OptionEntity() {
    }

    public @NotNull String getKey() {
        return key;
    }

    public @NotNull String getValue() {
        return value;
    }

    @Override
    public @NotNull String toString() {
        return "OptionEntity{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
