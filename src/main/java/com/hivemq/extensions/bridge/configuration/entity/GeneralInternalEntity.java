/*
 * Exposes the extension-wide internal options as typed settings for a blocking start. Each getter
 * scans the option list JAXB filled, takes the first option with its key, and falls back to a
 * fixed default when the key is missing. The two numeric getters also log a warning and fall back
 * when the value is not a whole number.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.NONE)
public class GeneralInternalEntity {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(GeneralInternalEntity.class);

    public GeneralInternalEntity() {
    }

    @XmlElement(name = "option")
    @NotNull
    private List<OptionEntity> optionEntities = new ArrayList<>();

    public boolean isBlockingStart() {
        for (final OptionEntity optionEntity : optionEntities) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a misspelt
            // value reads as false rather than failing.
            if (optionEntity.getKey().equals("blocking-start")) {
                return Boolean.parseBoolean(optionEntity.getValue());
            }
        }
        return false;
    }

    public int blockingStartMaxReconnectAttempts() {
        for (final OptionEntity optionEntity : optionEntities) {
            final String key = "blocking-start.bridge-client.reconnects-attempts";

            if (optionEntity.getKey().equals(key)) {
                final String value = optionEntity.getValue();

                try {
                    return Integer.parseInt(value);
                } catch (final NumberFormatException ignored) {
                    log.warn(
                            "Failed to extract number for '{}' from value '{}'. Falling back to default '{}'",
                            key,
                            value,
                            9);
                }
                break;
            }
        }
        return 9;
    }

    /**
     * Uses the same lookup and fallback as the reconnect-attempts getter, with 20 as the default
     * for both a missing key and an unparsable value.
     */
    public int blockingStartReconnectDelay() {
        for (final OptionEntity optionEntity : optionEntities) {
            final String key = "blocking-start.bridge-client.delay-between-reconnect";

            if (optionEntity.getKey().equals(key)) {
                final String value = optionEntity.getValue();

                try {
                    return Integer.parseInt(value);
                } catch (final NumberFormatException ignored) {
                    log.warn(
                            "Failed to extract number for '{}' from value '{}'. Falling back to default '{}'",
                            key,
                            value,
                            20);
                }
                break;
            }
        }
        return 20;
    }

    @NotNull
    @Override
    public String toString() {
        return "InternalEntity{" +
                "optionEntities=" + optionEntities +
                '}';
    }
}
