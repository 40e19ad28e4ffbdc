// Stand-in for the host's extension API: sets up each local client (e.g. adds interceptors).
package com.hivemq.extension.sdk.api.services.intializer;

import com.hivemq.extension.sdk.api.client.ClientContext;
import com.hivemq.extension.sdk.api.client.parameter.InitializerInput;

import org.jetbrains.annotations.NotNull;

public interface ClientInitializer {

    void initialize(@NotNull InitializerInput input, @NotNull ClientContext context);
}
