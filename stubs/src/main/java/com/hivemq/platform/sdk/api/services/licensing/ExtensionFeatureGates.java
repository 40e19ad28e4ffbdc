// Stand-in for the host platform's API: the licence's numeric limits for extensions, by key.
package com.hivemq.platform.sdk.api.services.licensing;

import org.jetbrains.annotations.NotNull;

public interface ExtensionFeatureGates {

    long getLongOrDefault(@NotNull String key, long defaultValue);
}
