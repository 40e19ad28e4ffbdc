// Stand-in for the host's extension API: the MQTT 5 user properties of a packet.
package com.hivemq.extension.sdk.api.packets.general;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface UserProperties {

    @NotNull Optional<String> getFirst(@NotNull String name);

    boolean isEmpty();

    @NotNull List<UserProperty> asList();
}
