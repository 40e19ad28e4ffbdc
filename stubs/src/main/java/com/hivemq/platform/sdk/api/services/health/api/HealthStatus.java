// Stand-in for the host platform's API: the health states of a component.
package com.hivemq.platform.sdk.api.services.health.api;

public enum HealthStatus {
    UP,
    DEGRADED,
    DOWN
}
