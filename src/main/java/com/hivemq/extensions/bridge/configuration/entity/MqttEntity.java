/*
 * Holds the MQTT connect settings for a remote broker: protocol version, clean start, session
 * expiry, keep-alive, flow control and resubscribe behaviour. Field initializers give the values
 * used when an element is missing, and VersionAdapter converts the version element into the SDK's
 * MqttVersion. The public constants give keep-alive bounds for use elsewhere; this class enforces
 * none of them.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extensions.bridge.configuration.adapters.VersionAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
public class MqttEntity {
    /**
     * 0xFFFF is 65535, the largest value the 16-bit unsigned MQTT keep-alive field can carry,
     * which is why KEEP_ALIVE_MAX_VALUE reuses it.
     */
    public static final int UNSIGNED_SHORT_MAX_VALUE = 0xFFFF;
    public static final int KEEP_ALIVE_MAX_VALUE = UNSIGNED_SHORT_MAX_VALUE;
    public static final int KEEP_ALIVE_DEFAULT = 60;
    public static final int AWS_KEEP_ALIVE_MAXIMUM = 1200;
    public static final int AWS_KEEP_ALIVE_MINIMUM = 30;
    public static final int AZURE_KEEP_ALIVE_MAXIMUM = 1177;
    public static final int AZURE_KEEP_ALIVE_MINIMUM = 30;

    @NotNull
    @XmlElement(name = "version", defaultValue = "5")
    @XmlJavaTypeAdapter(VersionAdapter.class)
    private MqttVersion mqttVersion = MqttVersion.V_5;

    @NotNull
    @XmlElement(name = "clean-start", defaultValue = "false")
    private Boolean cleanStart = false;

    @NotNull
    @XmlElement(name = "session-expiry", defaultValue = "3600")
    private Integer sessionExpiry = 3600;

    /**
     * The defaultValue string is built from KEEP_ALIVE_DEFAULT, so the annotation and the
     * initializer both give 60.
     */
    @NotNull
    @XmlElement(name = "keep-alive", defaultValue = "" + KEEP_ALIVE_DEFAULT)
    private Integer keepAlive = KEEP_ALIVE_DEFAULT;

    @NotNull
    @XmlElement(name = "flow-control")
    private FlowControlEntity flowControlEntity = new FlowControlEntity();

    @NotNull
    @XmlElement(name = "always-resubscribe", defaultValue = "false")
    private Boolean alwaysResubscribe = false;



    public MqttEntity() {
    }



    /**
     * Sets only three values; version, flow control and always-resubscribe keep their defaults of
     * V_5, an empty FlowControlEntity and false.
     */
    public MqttEntity(@NotNull final Boolean cleanStart,
                      @NotNull final Integer keepAlive,
                      @NotNull final Integer sessionExpiry) {
        this.cleanStart = cleanStart;
        this.keepAlive = keepAlive;
        this.sessionExpiry = sessionExpiry;
    }

    @NotNull
    public MqttVersion getMqttVersion() {
        return mqttVersion;
    }

    @NotNull
    public Boolean isCleanStart() {
        return cleanStart;
    }

    @NotNull
    public Integer getKeepAlive() {
        return keepAlive;
    }

    @NotNull
    public Integer getSessionExpiry() {
        return sessionExpiry;
    }

    @NotNull
    public FlowControlEntity getFlowControlEntity() {
        return flowControlEntity;
    }

    @NotNull
    public Boolean getAlwaysResubscribe() {
        return alwaysResubscribe;
    }

    @NotNull
    @Override
    public String toString() {
        // Leaves out version, flow control and always-resubscribe.
        return "MqttEntity{" +
                "cleanStart=" + cleanStart +
                ", keepalive=" + keepAlive +
                ", sessionexpiry=" + sessionExpiry +
                '}';
    }
}
