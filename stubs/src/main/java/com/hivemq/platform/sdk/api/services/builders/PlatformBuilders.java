// Stand-in for the host platform's API: builders for health components.
package com.hivemq.platform.sdk.api.services.builders;

import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;

import org.jetbrains.annotations.NotNull;

public final class PlatformBuilders {

    private PlatformBuilders() {
    }

    public static @NotNull HealthComponent.Builder healthComponent() {
        return new HealthComponent.Builder();
    }
}
