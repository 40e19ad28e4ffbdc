/*
 * Carries the credentials for a connection to a remote MQTT broker, as read from XML by JAXB.
 * Because the access type is NONE, only the four annotated fields are bound, and each stays null
 * when its element is absent. Callers read the values through the getters and must handle null for
 * any of them.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class MqttSimpleAuthenticationEntity {

    @XmlElement(name = "username")
    private @Nullable String user;

    @XmlElement(name = "password")
    private @Nullable String password;

    @XmlElement(name = "token")
    private @Nullable String token;

    /**
     * No constructor sets the client identifier, so it has a value only when it comes from the
     * unmarshalled XML.
     */
    @XmlElement(name = "client-identifier")
    private @Nullable String clientIdentifier;


    /**
     * JAXB uses this constructor to create an empty object and then fills the fields from the
     * matching elements.
     */
    public MqttSimpleAuthenticationEntity() {
    }

    public MqttSimpleAuthenticationEntity(final @Nullable String user, final @Nullable String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * The token is stored next to the user and password, while the client identifier stays null.
     */
    public MqttSimpleAuthenticationEntity(final @Nullable String user, final @Nullable String password, final @Nullable String token) {
        this.user = user;
        this.password = password;
        this.token = token;
    }

    public @Nullable String getUser() {
        return user;
    }

    public @Nullable String getPassword() {
        return password;
    }

    public @Nullable String getToken() {
        return token;
    }

    public @Nullable String getClientIdentifier() {
        return clientIdentifier;
    }

    @Override
    public @Nullable String toString() {
        return "MqttSimpleAuthenticationEntity{" +
                "user='" + user + '\'' +
                ", password='" + password + '\'' +
                ", token='" + token + '\'' +
                ", clientIdentifier='" + clientIdentifier + '\'' +
                '}';
    }
}
