// Stand-in for the host's extension API: one MQTT 5 user property.
package com.hivemq.extension.sdk.api.packets.general;

import org.jetbrains.annotations.NotNull;

public interface UserProperty {

    @NotNull String getName();

    @NotNull String getValue();
}
