// Stand-in for the host's extension API: builders for the consumer service.
package com.hivemq.extension.sdk.api.services.builders;

import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import org.jetbrains.annotations.NotNull;

public final class EnterpriseBuilders {

    private EnterpriseBuilders() {
    }

    public static @NotNull ConsumerOptions.Builder consumerOptions() {
        return new ConsumerOptions.Builder();
    }
}
