// Stand-in for the host's extension API: gets the local publishes that match its options.
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

import org.jetbrains.annotations.NotNull;

public interface MessageConsumer {

    void consume(@NotNull ConsumerInput input, @NotNull ConsumerOutput output);
}
