// Stand-in for the host platform's API: the licence the host runs under.
package com.hivemq.platform.sdk.api.services.licensing;

import org.jetbrains.annotations.NotNull;

public interface PlatformLicenseService {

    @NotNull PlatformLicenseInformation getLicenseInformation();
}
