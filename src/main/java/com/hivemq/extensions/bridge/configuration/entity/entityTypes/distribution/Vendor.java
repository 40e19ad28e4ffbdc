package com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution;

/**
 * Remote broker vendors with rules of their own.
 */
public enum Vendor {
    AWS,
    AZURE
}
