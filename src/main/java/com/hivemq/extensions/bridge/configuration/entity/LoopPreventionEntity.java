package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

/**
 * Loop prevention through the hop-count user property. Absent elements keep the defaults: enabled
 * with a limit of 1.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class LoopPreventionEntity {

    @XmlElement(name = "enabled", defaultValue = "true")
    private boolean enabled = true;

    @XmlElement(name = "hop-count-limit", defaultValue = "1")
    private int hopCountLimit = 1;

    public LoopPreventionEntity() {
    }

    /**
     * The settings of a bridge without a loop-prevention element.
     */
    public static @NotNull LoopPreventionEntity getDefault() {
        return new LoopPreventionEntity();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHopCountLimit() {
        return hopCountLimit;
    }
}
