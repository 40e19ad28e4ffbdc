// Stand-in for the host's extension API: facts about a local client.
package com.hivemq.extension.sdk.api.client.parameter;

import org.jetbrains.annotations.NotNull;

public interface ClientInformation {

    @NotNull String getClientId();
}
