// Stand-in for the host's extension API: the editions a licence can have.
package com.hivemq.extension.sdk.api.services.admin;

public enum LicenseEdition {
    STARTER,
    PROFESSIONAL,
    ENTERPRISE
}
