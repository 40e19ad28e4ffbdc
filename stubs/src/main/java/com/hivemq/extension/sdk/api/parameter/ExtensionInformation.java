// Stand-in for the host's extension API: facts about the started extension.
package com.hivemq.extension.sdk.api.parameter;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface ExtensionInformation {

    @NotNull File getExtensionHomeFolder();
}
