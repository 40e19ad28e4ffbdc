/*
 * Groups the static host/port settings and the websocket settings of a remote broker connection.
 * getHost and getPort read through the static entity, and the websocket entity is handed out as
 * is.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class ConnectionEntity {

    /**
     * Starts as an empty instance, so a missing static element still gives a non-null holder; only
     * the two-argument constructor can set it to null.
     */
    @Nullable
    @XmlElement(name="static")
    private StaticConnectionEntity staticConnectionEntity = new StaticConnectionEntity();

    @Nullable
    @XmlElement(name = "websocket")
    private WebsocketEntity websocketEntity = new WebsocketEntity();


    public ConnectionEntity() {
    }

    public ConnectionEntity(@Nullable final StaticConnectionEntity staticConnectionEntity, @Nullable final WebsocketEntity websocketEntity) {
        this.staticConnectionEntity = staticConnectionEntity;
        this.websocketEntity = websocketEntity;
    }



    @Nullable
    public String getHost() {
        // Null when no static entity is held; getPort follows the same rule.
        if (staticConnectionEntity != null) {
            return staticConnectionEntity.getHost();
        } else {
            return null;
        }
    }

    @Nullable
    public Integer getPort() {
        if (staticConnectionEntity != null) {
            return staticConnectionEntity.getPort();
        } else {
            return null;
        }
    }

    @Nullable
    public WebsocketEntity getWebsocketEntity() {
        return websocketEntity;
    }

    @NotNull
    @Override
    public String toString() {
        return "ConnectionEntity{" +
                "staticConnectionEntity=" + staticConnectionEntity +
                ", websocketEntity=" + websocketEntity +
                '}';
    }
}
