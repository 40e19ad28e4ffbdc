// Stand-in for the host's extension API: how an extension refuses its own start.
package com.hivemq.extension.sdk.api.parameter;

import org.jetbrains.annotations.NotNull;

public interface ExtensionStartOutput {

    void preventExtensionStartup(@NotNull String reason);
}
