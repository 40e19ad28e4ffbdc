// Stand-in for the host's extension API: what an extension gets at stop (nothing the bridge uses).
package com.hivemq.extension.sdk.api.parameter;

public interface ExtensionStopInput {
}
