// Stand-in for the host platform's API: static access to the licence and health services.
package com.hivemq.platform.sdk.api.services;

import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlatformServices {

    private static volatile @Nullable PlatformLicenseService licenseService;
    private static volatile @Nullable PlatformHealthService healthService;

    private PlatformServices() {
    }

    /** Called by the host before it creates an extension. */
    public static void register(final @NotNull PlatformLicenseService license, final @NotNull PlatformHealthService health) {
        licenseService = license;
        healthService = health;
    }

    public static @NotNull PlatformLicenseService platformLicenseService() {
        return registered(licenseService, "platformLicenseService");
    }

    public static @NotNull PlatformHealthService platformHealthService() {
        return registered(healthService, "platformHealthService");
    }

    private static <T> @NotNull T registered(final @Nullable T service, final @NotNull String name) {
        if (service == null) {
            throw new IllegalStateException(name + "(): no host has registered this service yet");
        }
        return service;
    }
}
