package com.hivemq.extensions.bridge.configuration.entity.entityTypes;

/**
 * Direction of a topic: PUB forwards local messages to the remote broker, SUB forwards remote
 * messages to the local broker.
 */
public enum MqttMode {
    PUB,
    SUB
}
