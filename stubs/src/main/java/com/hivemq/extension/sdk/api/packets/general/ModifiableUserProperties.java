// Stand-in for the host's extension API: user properties that an interceptor may change.
package com.hivemq.extension.sdk.api.packets.general;

import org.jetbrains.annotations.NotNull;

public interface ModifiableUserProperties extends UserProperties {

    /** Removes every property with this name. */
    void removeName(@NotNull String name);
}
