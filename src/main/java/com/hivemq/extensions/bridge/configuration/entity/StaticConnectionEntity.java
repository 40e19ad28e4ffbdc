/*
 * Holds a fixed host and port for a bridge connection and turns the textual port into an int.
 * After JAXB fills the host and port strings, afterUnmarshal runs setHostFromEnv and then
 * setPortFromEnv, and each passes the raw text through EnvVariableResolver. The test constructor
 * calls the same callback, so both ways of creating the object end in the same state. getPort
 * returns only the parsed portValue, never the raw string.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import hbr.util.EnvVariableResolver;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.NONE)
public class StaticConnectionEntity {

    private static final @NotNull Logger log = LoggerFactory.getLogger(StaticConnectionEntity.class);
    private static final @NotNull String DEFAULT_PORT = "1883";

    /**
     * Zero means the port has not been parsed yet. setPortFromEnv sets this field once and skips
     * all its work on later calls.
     */
    private int portValue = 0;

    @XmlElement(name = "host")
    private @Nullable String host;

    @XmlElement(name = "port")
    private @Nullable String port;

    public StaticConnectionEntity() {
    }

    /**
     * @param host the fixed configured host for this StaticConnectionEntity.
     * @param port the fixed port for this port entity.
     */
    @VisibleForTesting
    public StaticConnectionEntity(final @Nullable String host, final @Nullable String port) {
        this.host = host;
        this.port = port;

        afterUnmarshal(null, null);
    }

    /**
     * @return the configured host, or null if none is configured.
     */
    public @Nullable String getHost() {
        return host;
    }

    public int getPort() {
        return portValue;
    }

    public void setHostFromEnv() {
        // A null host stays null, and a null resolution leaves the configured text unchanged.
        if (host != null) {
            final String resolvedHost = EnvVariableResolver.resolve(host);
            if (resolvedHost != null) {
                host = resolvedHost;
            }
        }
    }

    public void setPortFromEnv() {
        if (portValue != 0) {
            return;
        }
        // When no port was configured, or resolution yields null, the check below replaces it with
        // the default text 1883.
        if (port != null) {
            port = EnvVariableResolver.resolve(port);
        }
        if (port == null) {
            port = DEFAULT_PORT;
        }
        // For example, "8883" gives 8883, while "abc" throws here and portValue falls back to
        // 1883.
        try {
            portValue = Integer.parseInt(port);

        } catch (NumberFormatException e) {
            log.error("Bridge Extension: Cannot use port setting from configuration, using default port {} ", port);
            portValue = Integer.parseInt(DEFAULT_PORT);
        }
    }

    // JAXB callback: resolves environment placeholders in host and port after unmarshalling
    void afterUnmarshal(final @Nullable Unmarshaller unmarshaller, final @Nullable Object parent) {
        setHostFromEnv();
        setPortFromEnv();
    }
}
