/*
 * Describes one bridge from the configuration: its name, enabled flag, remote broker, topics,
 * loop-prevention settings and optional internal options. JAXB fills the annotated fields and then
 * calls afterUnmarshal, which rewrites the name through EnvVariableResolver; the four-argument
 * constructor calls the same method so hand-built entities get the same treatment. The remote
 * credential getters walk from remoteBrokerEntity to its authentication entity to the
 * simple-authentication entity, and return null as soon as one link is missing.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import hbr.util.EnvVariableResolver;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class BridgeEntity {

    /**
     * Holds the resolved name and acts as the guard for afterUnmarshal: while it is empty, the
     * name has not been resolved yet. It is not bound to XML.
     */
    @NotNull
    private String nameValue = "";

    /**
     * Defaults to true, so a bridge without an enabled element is kept;
     * BridgeExtensionConfigEntity drops only bridges with this set to false.
     */
    @XmlElement(name = "enabled")
    private boolean enabled = true;

    @XmlElement(name = "name")
    @NotNull
    private String name;

    @NotNull
    @XmlElement(name = "remote-broker")
    private RemoteBrokerEntity remoteBrokerEntity = new RemoteBrokerEntity();

    @XmlElementWrapper(name = "topics")
    @XmlElement(name = "topic")
    @NotNull
    private List<TopicEntity> topicsEntity = new ArrayList<>();

    /**
     * Starts from LoopPreventionEntity.getDefault() and is replaced only when the element is
     * present.
     */
    @XmlElement(name = "loop-prevention")
    @NotNull
    private LoopPreventionEntity loopPreventionEntity = LoopPreventionEntity.getDefault();

    @XmlElement(name = "internal")
    @Nullable
    private BridgeInternalEntity bridgeInternalEntity;

    public BridgeEntity() {
    }

    public BridgeEntity(@NotNull final String name,
                        @NotNull final List<TopicEntity> topicsEntity,
                        @NotNull final RemoteBrokerEntity remoteBrokerEntity,
                        @NotNull final BridgeInternalEntity bridgeInternalEntity) {
        this.name = name;
        this.topicsEntity = topicsEntity;
        this.remoteBrokerEntity = remoteBrokerEntity;
        this.bridgeInternalEntity = bridgeInternalEntity;
        // Runs the unmarshal callback by hand with null arguments, which the method ignores, so
        // the name is resolved the same way as a parsed one.
        afterUnmarshal(null, null);
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public List<TopicEntity> getTopicEntities() {
        return topicsEntity;
    }

    @NotNull
    public RemoteBrokerEntity getRemoteBrokerEntity() {
        return remoteBrokerEntity;
    }


    @Nullable
    public String getRemoteUser() {
        // Null when the remote broker has no authentication element or that element has no simple
        // authentication; otherwise the nested user, which may itself be null.
        if (remoteBrokerEntity.getAuthenticationEntity() == null ||
                remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity() == null) {
            return null;
        } else {
            return remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity().getUser();
        }
    }

    @Nullable
    public String getRemotePassword() {
        if (remoteBrokerEntity.getAuthenticationEntity() == null ||
                remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity() == null) {
            return null;
        }

        return remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity().getPassword();
    }

    @Nullable
    public String getRemoteToken(){
        if (remoteBrokerEntity.getAuthenticationEntity() == null ||
                remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity() == null) {
            return null;
        }

        return getRemoteBrokerEntity().getAuthenticationEntity().getMqttSimpleAuthenticationEntity().getToken();
    }

    @Nullable
    public String getClientIdentifier(){
        // Uses the same null chain as the other credential getters, and also checks the client
        // identifier before returning it.
        if (remoteBrokerEntity.getAuthenticationEntity() == null ||
                remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity() == null || remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity().getClientIdentifier() == null) {
            return null;
        }

        return remoteBrokerEntity.getAuthenticationEntity().getMqttSimpleAuthenticationEntity().getClientIdentifier();
    }

    @NotNull
    public LoopPreventionEntity getLoopPreventionEntity() {
        return loopPreventionEntity;
    }

    @Nullable
    public BridgeInternalEntity getInternalEntity() {
        return bridgeInternalEntity;
    }

    /**
     * Returns the remote broker's MQTT settings unchanged, as a shortcut.
     */
    @NotNull
    public MqttEntity getMqttEntity() {
        return getRemoteBrokerEntity().getMqttEntity();
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    @Override
    public String toString() {
        return "BridgeEntity{" +
                "nameValue='" + nameValue + '\'' +
                ", enabled=" + enabled +
                ", name='" + name + '\'' +
                ", remoteBrokerEntity=" + remoteBrokerEntity +
                ", topicsEntity=" + topicsEntity +
                ", internalEntity=" + bridgeInternalEntity +
                '}';
    }

    // Resolves environment variable placeholders in the bridge name once.
    void afterUnmarshal(@Nullable final Unmarshaller unmarshaller, @Nullable final Object parent) {
        // On the first call nameValue is empty, so name is passed to resolve once. A non-empty
        // result replaces name and keeps nameValue non-empty. A null result keeps the old name and
        // sets nameValue to null. In both cases later calls skip the block.
        if (nameValue != null && nameValue.isEmpty()) {
            nameValue = EnvVariableResolver.resolve(name);
            if (nameValue != null) {
                name = nameValue;
            }
        }
    }
}
