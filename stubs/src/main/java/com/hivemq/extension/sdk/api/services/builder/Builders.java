// Stand-in for the host's extension API: static access to the host's builders.
package com.hivemq.extension.sdk.api.services.builder;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Builders {

    private static volatile @Nullable Supplier<PublishBuilder> publishBuilders;

    private Builders() {
    }

    /** Called by the host before it creates an extension; the supplier gives a new builder each call. */
    public static void register(final @NotNull Supplier<PublishBuilder> publish) {
        publishBuilders = publish;
    }

    public static @NotNull PublishBuilder publish() {
        final Supplier<PublishBuilder> supplier = publishBuilders;
        if (supplier == null) {
            throw new IllegalStateException("publish(): no host has registered a publish builder yet");
        }
        return supplier.get();
    }
}
