package com.hivemq.extensions.bridge.configuration.entity.entityTypes;

/**
 * Level of the message log; NONE logs nothing.
 */
public enum LogLevel {
    NONE,
    INFO,
    DEBUG,
    TRACE,
    WARN,
    ERROR
}
