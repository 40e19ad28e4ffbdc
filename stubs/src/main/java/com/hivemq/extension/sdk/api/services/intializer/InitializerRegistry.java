// Stand-in for the host's extension API: where an extension sets its client initializer.
package com.hivemq.extension.sdk.api.services.intializer;

import org.jetbrains.annotations.NotNull;

public interface InitializerRegistry {

    void setClientInitializer(@NotNull ClientInitializer initializer);
}
