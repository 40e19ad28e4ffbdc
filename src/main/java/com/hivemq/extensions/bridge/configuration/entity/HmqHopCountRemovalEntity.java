/*
 * Read by JAXB as a flag plus a wrapped list of excluded clients. Each excluded client holds a
 * client id pattern that PatternAdapter turns from the XML text into a Pattern.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extensions.bridge.configuration.adapters.PatternAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration section for the hop count removal, with a list of excluded client id patterns.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HmqHopCountRemovalEntity {

    /**
     * Off unless the element sets it; the list below is empty when the excluded-clients wrapper is
     * absent.
     */
    @XmlElement(name = "enabled", defaultValue = "false")
    private boolean enabled = false;

    @XmlElementWrapper(name = "excluded-clients")
    @XmlElement(name = "excluded-client")
    @NotNull
    private List<ExcludedClientEntity> excludedClientsEntities = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    public List<ExcludedClientEntity> getExcludedClientsEntities() {
        return excludedClientsEntities;
    }

    /**
     * Nested type for one excluded-client element. It needs its own accessor annotation because
     * NONE maps only annotated fields.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class ExcludedClientEntity {

        @XmlElement(name = "client-id-pattern")
        @XmlJavaTypeAdapter(PatternAdapter.class)
        @Nullable
        private Pattern clientIdPattern = null;

        /**
         * Null when the element has no client-id-pattern child.
         */
        @Nullable
        public Pattern getClientIdPattern() {
            return clientIdPattern;
        }

    }
}
