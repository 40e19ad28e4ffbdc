/*
 * Holds a bridge's free-form key/value options and exposes two of them as typed values. Each
 * getter scans the list on every call and uses the first option whose key matches.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class BridgeInternalEntity {

    @XmlElement(name = "option")
    @NotNull
    private List<OptionEntity> optionEntities = new ArrayList<>();

    public BridgeInternalEntity() {
    }

    public BridgeInternalEntity(@NotNull final List<OptionEntity> optionEntities) {
        this.optionEntities = optionEntities;
    }

    /**
     * Defaults to 1 when no max-client-count option exists. A value that is not a whole number
     * makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public int getMaxClientAmount() {
        for (final OptionEntity optionEntity : optionEntities) {
            if (optionEntity.getKey().equals("max-client-count")) {
                return Integer.parseInt(optionEntity.getValue());
            }
        }
        return 1;
    }

    @Nullable
    public Integer getRetainedPublishRateMaximum() {
        for (final OptionEntity optionEntity : optionEntities) {
            if (optionEntity.getKey().equals("outbound-retained-publish-rate-limit")) {
                return Integer.parseInt(optionEntity.getValue());
            }
        }
        // Null means the option was not set, which leaves the choice of a fallback to the caller.
        return null;
    }

    @NotNull
    @Override
    public String toString() {
        return "InternalEntity{" +
                "optionEntities=" + optionEntities +
                '}';
    }
}
