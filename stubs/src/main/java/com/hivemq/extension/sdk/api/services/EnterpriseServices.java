// Stand-in for the host's extension API: static access to the host's consumer service.
package com.hivemq.extension.sdk.api.services;

import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnterpriseServices {

    private static volatile @Nullable ConsumerService consumerService;

    private EnterpriseServices() {
    }

    /** Called by the host before it creates an extension. */
    public static void register(final @NotNull ConsumerService consumers) {
        consumerService = consumers;
    }

    public static @NotNull ConsumerService consumerService() {
        return Services.registered(consumerService, "consumerService");
    }
}
