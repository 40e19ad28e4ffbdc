// Stand-in for the host's extension API: what an extension gets at start.
package com.hivemq.extension.sdk.api.parameter;

import org.jetbrains.annotations.NotNull;

public interface ExtensionStartInput {

    @NotNull ExtensionInformation getExtensionInformation();
}
