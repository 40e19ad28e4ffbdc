/*
 * Holds the optional simple-authentication element of a remote broker's configuration, read by
 * JAXB or built directly. Callers reach the user and password through
 * getMqttSimpleAuthenticationEntity, which is null when no such element was given.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class AuthenticationEntity {

    @Nullable
    @XmlElement(name = "mqtt-simple-authentication")
    private MqttSimpleAuthenticationEntity mqttSimpleAuthenticationEntity;

    /**
     * Used by JAXB, which fills the field from the element afterwards; if the element is absent,
     * the nested entity stays null.
     */
    public AuthenticationEntity(){

    }

    /**
     * Always creates the nested entity, even when both arguments are null.
     */
    public AuthenticationEntity(@Nullable final String user,
                                @Nullable final String password){

        mqttSimpleAuthenticationEntity = new MqttSimpleAuthenticationEntity(user, password);
    }

    public AuthenticationEntity(@Nullable final MqttSimpleAuthenticationEntity mqttSimpleAuthenticationEntity){

        this.mqttSimpleAuthenticationEntity = mqttSimpleAuthenticationEntity;
    }

    @Nullable
    public MqttSimpleAuthenticationEntity getMqttSimpleAuthenticationEntity() {
        return mqttSimpleAuthenticationEntity;
    }

    @NotNull
    @Override
    public String toString() {
        return "AuthenticationEntity{" +
                "mqttSimpleAuthenticationEntity=" + mqttSimpleAuthenticationEntity +
                '}';
    }
}
