// Stand-in for the host's extension API: facts about a local client's connection.
package com.hivemq.extension.sdk.api.client.parameter;

import com.hivemq.extension.sdk.api.packets.general.MqttVersion;

import org.jetbrains.annotations.NotNull;

public interface ConnectionInformation {

    @NotNull MqttVersion getMqttVersion();
}
