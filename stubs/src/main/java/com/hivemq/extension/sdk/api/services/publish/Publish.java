// Stand-in for the host's extension API: a publish built by an extension.
package com.hivemq.extension.sdk.api.services.publish;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

public interface Publish extends PublishPacket {
}
