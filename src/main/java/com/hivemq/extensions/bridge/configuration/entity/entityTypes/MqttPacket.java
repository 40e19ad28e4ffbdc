package com.hivemq.extensions.bridge.configuration.entity.entityTypes;

/**
 * Events the message log can write; NONE stands for an empty selection.
 */
public enum MqttPacket {
    NONE,
    CONNECT,
    DISCONNECT,
    SUBSCRIBE,
    INCOMING_PUBLISH,
    OUTGOING_PUBLISH
}
