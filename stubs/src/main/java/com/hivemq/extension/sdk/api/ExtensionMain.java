// Stand-in for the host's extension API: the entry point a host calls to start and stop an extension.
package com.hivemq.extension.sdk.api;

import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;

import org.jetbrains.annotations.NotNull;

public interface ExtensionMain {

    void extensionStart(@NotNull ExtensionStartInput input, @NotNull ExtensionStartOutput output);

    void extensionStop(@NotNull ExtensionStopInput input, @NotNull ExtensionStopOutput output);
}
