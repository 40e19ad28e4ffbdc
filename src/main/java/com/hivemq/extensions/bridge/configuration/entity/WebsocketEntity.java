/*
 * Holds whether the bridge connection uses WebSocket and under which server path, as bound from
 * XML. When an element is missing, the field keeps its initial value, false or "mqtt".
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

public class WebsocketEntity {


    @XmlElement(name = "enabled", defaultValue = "false")
    private @NotNull Boolean enabled = false;

    @XmlElement(name = "server-path", defaultValue = "mqtt")
    private @NotNull String serverPath = "mqtt";

    /**
     * Returns the stored boxed Boolean, which starts as false.
     */
    public @NotNull Boolean isEnabled() {
        return enabled;
    }

    public @NotNull String getServerPath() {
        return serverPath;
    }

    public WebsocketEntity() {
    }

    public WebsocketEntity(final @NotNull Boolean enabled, final @NotNull String serverPath) {

        this.enabled = enabled;
        this.serverPath = serverPath;
    }

    @Override
    public String toString() {
        return "WebsocketEntity{" +
                "enabled=" + enabled +
                ", serverPath='" + serverPath + '\'' +
                '}';
    }
}
