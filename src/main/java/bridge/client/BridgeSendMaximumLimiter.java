/*
 * Sets the flow-control send maximum on MQTT 3 or MQTT 5 connect restrictions, taken from the
 * bridge's configuration. For AWS remote brokers, the MQTT 3 overload forces the value into the
 * range 1 to 100. Everywhere else, out-of-range values are dropped and the builder keeps its
 * existing setting.
 */
package bridge.client;

import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectRestrictionsBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectRestrictionsBuilder;
import static com.hivemq.extensions.bridge.configuration.entity.MqttEntity.UNSIGNED_SHORT_MAX_VALUE;

import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution.Vendor;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeSendMaximumLimiter {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeSendMaximumLimiter.class);

    public static void applySendMaximum(final @NotNull BridgeEntity bridgeEntity, final @NotNull Mqtt3ConnectRestrictionsBuilder builder) {
        // A null distribution entity, or any vendor other than AWS, falls through to the general
        // MQTT 3 branch.
        if((bridgeEntity.getRemoteBrokerEntity().getDistributionEntity() != null)
                && (bridgeEntity.getRemoteBrokerEntity().getDistributionEntity().getVendor() == Vendor.AWS)) {
            //Limit for AWS
            final int sw = bridgeEntity.getMqttEntity().getFlowControlEntity().getSendMaximum();
            // Only values from 1 through 100 pass through. For example, 0 or 150 is logged and
            // replaced by 100.
            if(sw > 0 && sw <= 100) {
                builder.sendMaximum(sw);
            } else {
                logger.warn("Send-maximum of '{}' was configured for bridge '{}'. This is not valid for AWS IoT Core, using 100 instead.", sw, bridgeEntity.getName());
                builder.sendMaximum(100);
            }
        } else {
            //Limit for MQTT 3
            final int sw = bridgeEntity.getMqttEntity().getFlowControlEntity().getSendMaximum();
            // Values at or above UNSIGNED_SHORT_MAX_VALUE are logged and skipped. Zero or negative
            // values are skipped silently. In both cases the builder keeps whatever send maximum
            // it already had.
            if(sw >= UNSIGNED_SHORT_MAX_VALUE) {
                logger.warn("Send-maximum of '{}' was configured for bridge '{}'. This is not valid. No send-maximum is applied.", sw, bridgeEntity.getName());
            } else if(sw > 0) {
                builder.sendMaximum(sw);
            }
        }
    }

    /**
     * Applies the same rule as the non-AWS MQTT 3 branch. The vendor is not consulted for MQTT 5.
     */
    public static void applySendMaximum(final @NotNull BridgeEntity bridgeEntity, final @NotNull Mqtt5ConnectRestrictionsBuilder builder) {
        //Limit for MQTT 5
        final int sw = bridgeEntity.getMqttEntity().getFlowControlEntity().getSendMaximum();
        if(sw >= UNSIGNED_SHORT_MAX_VALUE) {
            logger.warn("Send-maximum of '{}' was configured for bridge '{}'. This is not valid. No send-maximum is applied.", sw, bridgeEntity.getName());
        } else if(sw > 0) {
            builder.sendMaximum(sw);
        }
    }
}
