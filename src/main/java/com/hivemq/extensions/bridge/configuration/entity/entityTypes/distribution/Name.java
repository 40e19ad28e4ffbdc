package com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution;

/**
 * Product name of the remote broker distribution.
 */
public enum Name {
    IOT_CORE,
    IOT_HUB
}
