/*
 * Holds the message-log settings as raw strings and derives enums from them when asked.
 * getLogLevelEnum maps logLevel to a LogLevel, and getMqttPacketsSet scans mqttPackets for packet
 * names on every call. The derived fields are not bound to XML and are updated only through these
 * two getters.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extensions.bridge.configuration.entity.entityTypes.LogLevel;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttPacket;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
public class MessageLogEntity {


    @XmlElement(name = "enabled")
    private boolean enabled = false;

    @XmlElement(name = "log-level")
    @NotNull
    private String logLevel = "";

    @XmlElement(name = "mqtt-packets")
    @NotNull
    private String mqttPackets = "";

    @NotNull
    private LogLevel logLevelEnum = LogLevel.NONE;

    /**
     * Only ever grows: fillMqttPackets adds matches but never removes any, so the set holds every
     * packet name found in mqttPackets.
     */
    @NotNull
    private final Set<MqttPacket> mqttPacketsValue = EnumSet.noneOf(MqttPacket.class);


    public MessageLogEntity() {
    }

    public MessageLogEntity(final boolean enabled, @NotNull final String logLevel, @NotNull final String mqttPackets) {
        this.enabled = enabled;
        this.logLevel = logLevel;
        this.mqttPackets = mqttPackets;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    public LogLevel getLogLevelEnum() {
        fillLogLevel();

        return logLevelEnum;
    }

    @NotNull
    public String getLogLevel() {
        return logLevel;
    }

    @NotNull
    public Set<MqttPacket> getMqttPacketsSet() {
        // Returns the internal set itself when it is non-empty, but a new set holding only NONE
        // when no name matched, for example when mqttPackets is empty.
        fillMqttPackets();

        if (mqttPacketsValue.isEmpty()) {
            final Set<MqttPacket> placeholder = new HashSet<>();
            placeholder.add(MqttPacket.NONE);
            return placeholder;
        }

        return mqttPacketsValue;
    }

    @NotNull
    public String getMqttPackets() {
        return mqttPackets;
    }

    /**
     * Matching is by substring, so names need no particular separator. Example:
     * "CONNECT,DISCONNECT" becomes "CONNECT," after the replace, which gives CONNECT, and it also
     * matches DISCONNECT; "DISCONNECT" alone yields only DISCONNECT.
     */
    private void fillMqttPackets() {

        // CONNECT is also found inside DISCONNECT, so that name is taken out first.
        if (mqttPackets.replace("DISCONNECT", "").contains("CONNECT")) {
            mqttPacketsValue.add(MqttPacket.CONNECT);
        }

        if (mqttPackets.contains("DISCONNECT")) {
            mqttPacketsValue.add(MqttPacket.DISCONNECT);
        }

        if (mqttPackets.contains("SUBSCRIBE")) {
            mqttPacketsValue.add(MqttPacket.SUBSCRIBE);
        }

        if (mqttPackets.contains("INCOMING-PUBLISH")) {
            mqttPacketsValue.add(MqttPacket.INCOMING_PUBLISH);
        }

        if (mqttPackets.contains("OUTGOING-PUBLISH")) {
            mqttPacketsValue.add(MqttPacket.OUTGOING_PUBLISH);
        }
    }

    private void fillLogLevel() {
        // Matches are exact and case-sensitive. A value such as "info" matches none of these and
        // leaves logLevelEnum at its previous value, which is NONE at first.
        if (logLevel.equals("INFO")) {
            logLevelEnum = LogLevel.INFO;
        }

        if (logLevel.equals("DEBUG")) {
            logLevelEnum = LogLevel.DEBUG;
        }

        if (logLevel.equals("TRACE")) {
            logLevelEnum = LogLevel.TRACE;
        }

        if (logLevel.equals("WARN")) {
            logLevelEnum = LogLevel.WARN;
        }

        if (logLevel.equals("ERROR")) {
            logLevelEnum = LogLevel.ERROR;
        }
    }
}
