// Stand-in for the host's extension API: the client a client initializer sets up.
package com.hivemq.extension.sdk.api.client.parameter;

import org.jetbrains.annotations.NotNull;

public interface InitializerInput {

    @NotNull ConnectionInformation getConnectionInformation();

    @NotNull ClientInformation getClientInformation();
}
