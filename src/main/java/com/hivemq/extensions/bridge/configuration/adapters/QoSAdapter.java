/*
 * JAXB adapter that maps the integer QoS levels 0, 1 and 2 in the configuration to MqttQos
 * constants. Any other number, such as 3 or -1, is rejected with IllegalArgumentException.
 */
package com.hivemq.extensions.bridge.configuration.adapters;

import com.hivemq.client.mqtt.datatypes.MqttQos;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.NotNull;

public class QoSAdapter extends XmlAdapter<Integer, MqttQos> {

    @Override
    public @NotNull MqttQos unmarshal(final @NotNull Integer value) {
        switch (value) {
            case 0:
                return MqttQos.AT_MOST_ONCE;
            case 1:
                return MqttQos.AT_LEAST_ONCE;
            case 2:
                return MqttQos.EXACTLY_ONCE;
            default:
                throw new IllegalArgumentException(value + " is an invalid value for Mqtt QoS.");
        }
    }

    @Override
    public @NotNull Integer marshal(final @NotNull MqttQos v) {
        // Writes the constant's ordinal as the level.
        return v.ordinal();
    }
}
