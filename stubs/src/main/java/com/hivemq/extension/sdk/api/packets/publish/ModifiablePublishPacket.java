// Stand-in for the host's extension API: a PUBLISH that an interceptor may change.
package com.hivemq.extension.sdk.api.packets.publish;

import com.hivemq.extension.sdk.api.packets.general.ModifiableUserProperties;

import org.jetbrains.annotations.NotNull;

public interface ModifiablePublishPacket extends PublishPacket {

    @Override
    @NotNull ModifiableUserProperties getUserProperties();
}
