// Stand-in for the host's extension API: the publish handed to a consumer.
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import org.jetbrains.annotations.NotNull;

public interface ConsumerInput {

    @NotNull PublishPacket getPublish();
}
