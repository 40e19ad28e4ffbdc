// Stand-in for the host platform's API: the edition and feature gates of a licence.
package com.hivemq.platform.sdk.api.services.licensing;

import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;

import org.jetbrains.annotations.NotNull;

public interface PlatformLicenseInformation {

    @NotNull LicenseEdition getEdition();

    @NotNull ExtensionFeatureGates getExtensionFeatureGates();
}
