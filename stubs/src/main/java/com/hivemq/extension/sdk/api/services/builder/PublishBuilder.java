// Stand-in for the host's extension API: builds a publish that an extension hands to the host.
package com.hivemq.extension.sdk.api.services.builder;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.services.publish.Publish;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PublishBuilder {

    @NotNull PublishBuilder topic(@NotNull String topic);

    @NotNull PublishBuilder qos(@NotNull Qos qos);

    @NotNull PublishBuilder retain(boolean retain);

    @NotNull PublishBuilder payload(@NotNull ByteBuffer payload);

    @NotNull PublishBuilder contentType(@Nullable String contentType);

    @NotNull PublishBuilder correlationData(@Nullable ByteBuffer correlationData);

    @NotNull PublishBuilder responseTopic(@Nullable String responseTopic);

    @NotNull PublishBuilder payloadFormatIndicator(@Nullable PayloadFormatIndicator indicator);

    @NotNull PublishBuilder messageExpiryInterval(long seconds);

    @NotNull PublishBuilder userProperty(@NotNull String name, @NotNull String value);

    @NotNull Publish build();
}
