// Stand-in for the host's extension API: the outbound publish an interceptor may change.
package com.hivemq.extension.sdk.api.interceptor.publish.parameter;

import com.hivemq.extension.sdk.api.packets.publish.ModifiablePublishPacket;

import org.jetbrains.annotations.NotNull;

public interface PublishOutboundOutput {

    @NotNull ModifiablePublishPacket getPublishPacket();
}
