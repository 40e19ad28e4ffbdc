/*
 * Groups the settings of one remote broker (distribution, authentication, MQTT, TLS and
 * connection) into one object bound from XML by JAXB. Only the annotated fields are bound. Four of
 * them start with a fresh default object, so a missing element still leaves a non-null value,
 * while distribution starts as null. The getters hand out these nested objects directly, and the
 * two setters let later code replace the authentication or MQTT settings after unmarshalling.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extensions.bridge.configuration.entity.tls.TlsEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class RemoteBrokerEntity {

    /**
     * This field has no default and no constructor sets it, so it is non-null only when a
     * distribution element was present.
     */
    @XmlElement(name = "distribution")
    private @Nullable DistributionEntity distributionEntity;

    @XmlElement(name = "authentication")
    private @Nullable AuthenticationEntity authenticationEntity = new AuthenticationEntity();

    @XmlElement(name = "mqtt")
    private @NotNull MqttEntity mqttEntity = new MqttEntity();

    @XmlElement(name = "tls")
    private @NotNull  TlsEntity tlsEntity = new TlsEntity();

    @XmlElement(name = "connection")
    private @NotNull ConnectionEntity connectionEntity = new ConnectionEntity();

    public RemoteBrokerEntity() {
    }

    /**
     * Distribution is left null here, and the passed objects are stored as given.
     */
    public RemoteBrokerEntity(
            final @Nullable AuthenticationEntity authenticationEntity,
            final @NotNull MqttEntity mqttEntity,
            final @NotNull TlsEntity tlsEntity,
            final @NotNull ConnectionEntity connectionEntity) {
        this.authenticationEntity = authenticationEntity;
        this.mqttEntity = mqttEntity;
        this.tlsEntity = tlsEntity;
        this.connectionEntity = connectionEntity;
    }

    public @Nullable DistributionEntity getDistributionEntity() {
        return distributionEntity;
    }

    public @Nullable AuthenticationEntity getAuthenticationEntity() {
        return authenticationEntity;
    }

    public @NotNull MqttEntity getMqttEntity() {
        return mqttEntity;
    }

    public @NotNull TlsEntity getTlsEntity() {
        return tlsEntity;
    }

    public @NotNull ConnectionEntity getConnectionEntity() {
        return connectionEntity;
    }


    /**
     * Passing null removes authentication entirely, and getAuthenticationEntity then returns null.
     */
    public void setAuthenticationEntity(final @Nullable AuthenticationEntity authenticationEntity) {
        this.authenticationEntity = authenticationEntity;
    }

    public void setMqttEntity(final @NotNull MqttEntity mqttEntity) {
        this.mqttEntity = mqttEntity;
    }

    @Override
    public @NotNull String toString() {
        return "RemoteBrokerEntity{" +
                "distributionEntity=" + distributionEntity +
                ", authenticationEntity=" + authenticationEntity +
                ", mqttEntity=" + mqttEntity +
                ", tlsEntity=" + tlsEntity +
                ", connectionEntity=" + connectionEntity +
                '}';
    }
}
