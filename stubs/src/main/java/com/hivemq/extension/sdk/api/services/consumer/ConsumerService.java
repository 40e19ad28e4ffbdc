// Stand-in for the host's extension API: consumers of the local broker's publishes, kept by name.
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public interface ConsumerService {

    @NotNull CompletableFuture<Void> registerConsumer(
            @NotNull String name, @NotNull ConsumerOptions options, @NotNull Supplier<MessageConsumer> consumer);

    @NotNull CompletableFuture<Void> removeConsumer(@NotNull String name);
}
