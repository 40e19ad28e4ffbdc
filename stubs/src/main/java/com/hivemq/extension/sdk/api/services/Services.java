// Stand-in for the host's extension API: static access to the host's general services.
package com.hivemq.extension.sdk.api.services;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.services.intializer.InitializerRegistry;
import com.hivemq.extension.sdk.api.services.publish.PublishService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Services {

    private static volatile @Nullable MetricRegistry metricRegistry;
    private static volatile @Nullable PublishService publishService;
    private static volatile @Nullable InitializerRegistry initializerRegistry;

    private Services() {
    }

    /** Called by the host before it creates an extension. */
    public static void register(
            final @NotNull MetricRegistry metrics,
            final @NotNull PublishService publish,
            final @NotNull InitializerRegistry initializers) {
        // This stub takes the host's services through a public register method; the extension
        // SDK's Services class has no such method, and the host supplies its services itself.
        metricRegistry = metrics;
        publishService = publish;
        initializerRegistry = initializers;
    }

    public static @NotNull MetricRegistry metricRegistry() {
        return registered(metricRegistry, "metricRegistry");
    }

    public static @NotNull PublishService publishService() {
        return registered(publishService, "publishService");
    }

    public static @NotNull InitializerRegistry initializerRegistry() {
        return registered(initializerRegistry, "initializerRegistry");
    }

    static <T> @NotNull T registered(final @Nullable T service, final @NotNull String name) {
        if (service == null) {
            throw new IllegalStateException(name + "(): no host has registered this service yet");
        }
        return service;
    }
}
