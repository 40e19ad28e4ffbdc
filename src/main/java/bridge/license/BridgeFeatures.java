/*
 * Reads numeric feature-gate values for the bridge from the platform license. Each gate has an
 * opaque key and a default of 1, which is used when the license does not define that key.
 */
package bridge.license;

import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;

import org.jetbrains.annotations.NotNull;

public final class BridgeFeatures {

    public enum FeatureGate {

        BRIDGE_TOPICS_SUB("cd2057ebb8c94ddf16bff638c92813a5", 1),
        BRIDGE_TOPICS_PUB("9c3621dc188ea262f5273d15c28d2986", 1);

        private final @NotNull String key;
        private final long defaultValue;

        FeatureGate(final @NotNull String key, final long defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * Looks up this gate's key in the license's extension feature gates. For example, a
         * license without the key makes BRIDGE_TOPICS_PUB return 1.
         */
        public long getGateValue(final @NotNull PlatformLicenseInformation licenseInformation) {
            return licenseInformation.getExtensionFeatureGates().getLongOrDefault(this.key, this.defaultValue);
        }
    }
}
