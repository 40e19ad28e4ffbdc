/*
 * JAXB adapter that reads the MQTT version from the configuration. After trimming, "3" selects
 * MQTT 3.1.1 and "5" selects MQTT 5, so " 5 " is accepted, while "3.1.1" or "4" throw
 * IllegalArgumentException.
 */
package com.hivemq.extensions.bridge.configuration.adapters;

import com.hivemq.extension.sdk.api.packets.general.MqttVersion;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.NotNull;

public class VersionAdapter extends XmlAdapter<String, MqttVersion> {

    @Override
    public @NotNull MqttVersion unmarshal(final @NotNull String value) {
        if ("3".equalsIgnoreCase(value.trim())) {
            return MqttVersion.V_3_1_1;
        } else if ("5".equalsIgnoreCase(value.trim())) {
            return MqttVersion.V_5;
        } else {
            throw new IllegalArgumentException("Invalid Mqtt version: '" + value + "'");
        }
    }

    @Override
    public @NotNull String marshal(final @NotNull MqttVersion v) {
        throw new RuntimeException("not implemented");
    }
}
