// Stand-in for the host platform's API: where an extension registers its health report.
package com.hivemq.platform.sdk.api.services.health;

import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public interface PlatformHealthService {

    /** The callback is asked for its components (by name) at each health query. */
    void registerHealthCallback(@NotNull Supplier<Map<String, HealthComponent>> callback);
}
