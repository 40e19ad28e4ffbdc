// Stand-in for the host's extension API: the output of an extension stop (nothing the bridge uses).
package com.hivemq.extension.sdk.api.parameter;

public interface ExtensionStopOutput {
}
