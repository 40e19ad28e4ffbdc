package com.hivemq.extensions.bridge.configuration.entity.tls;

/**
 * Store format, taken from the file extension; WRONG when it is neither.
 */
public enum KeystoreType {
    JKS,
    P12,
    WRONG
}
