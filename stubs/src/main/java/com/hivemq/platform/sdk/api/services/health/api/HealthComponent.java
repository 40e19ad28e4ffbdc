// Stand-in for the host platform's API: one component of a health report (status and details).
package com.hivemq.platform.sdk.api.services.health.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class HealthComponent {

    private final @NotNull HealthStatus status;
    private final @NotNull Map<String, Object> details;

    private HealthComponent(final @NotNull HealthStatus status, final @NotNull Map<String, Object> details) {
        this.status = status;
        this.details = Collections.unmodifiableMap(details);
    }

    public @NotNull HealthStatus getStatus() {
        return status;
    }

    public @NotNull Map<String, Object> getDetails() {
        return details;
    }

    @Override
    public @NotNull String toString() {
        return status + (details.isEmpty() ? "" : " " + details);
    }

    public static final class Builder {

        private @NotNull HealthStatus status = HealthStatus.UP;
        private final @NotNull Map<String, Object> details = new LinkedHashMap<>();

        public @NotNull Builder status(final @NotNull HealthStatus status) {
            this.status = Objects.requireNonNull(status, "status");
            return this;
        }

        public @NotNull Builder detail(final @NotNull String name, final @NotNull Object value) {
            details.put(Objects.requireNonNull(name, "name"), Objects.requireNonNull(value, "value"));
            return this;
        }

        public @NotNull HealthComponent build() {
            return new HealthComponent(status, new LinkedHashMap<>(details));
        }
    }
}
