// Stand-in for the host's extension API: how a consumer ends (async) or cancels one delivery.
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.async.Async;

import org.jetbrains.annotations.NotNull;

public interface ConsumerOutput {

    /** The delivery then ends at resume() instead of when consume() returns. */
    @NotNull Async<ConsumerOutput> async();

    /** Leaves the publish unconsumed. */
    void cancelConsumption();
}
