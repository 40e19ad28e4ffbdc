// Stand-in for the host's extension API: publishes into the local broker.
package com.hivemq.extension.sdk.api.services.publish;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public interface PublishService {

    @NotNull CompletableFuture<Void> publish(@NotNull Publish publish);
}
