/*
 * Adjusts the keep-alive on an MQTT 3 or MQTT 5 connect builder when the bridge's configured value
 * is outside the allowed limits. Both overloads only ever reset the builder to KEEP_ALIVE_DEFAULT,
 * never to the bound that was crossed, and they log a warning naming the bridge. Values within the
 * limits leave the builder untouched, so callers must set the configured keep-alive on the builder
 * beforehand. The MQTT 3 overload also applies vendor-specific ranges when the remote broker has a
 * distribution entity.
 */
package bridge.client;

import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import static com.hivemq.extensions.bridge.configuration.entity.MqttEntity.AWS_KEEP_ALIVE_MAXIMUM;
import static com.hivemq.extensions.bridge.configuration.entity.MqttEntity.AWS_KEEP_ALIVE_MINIMUM;
import static com.hivemq.extensions.bridge.configuration.entity.MqttEntity.AZURE_KEEP_ALIVE_MAXIMUM;
import static com.hivemq.extensions.bridge.configuration.entity.MqttEntity.AZURE_KEEP_ALIVE_MINIMUM;
import static com.hivemq.extensions.bridge.configuration.entity.MqttEntity.KEEP_ALIVE_DEFAULT;
import static com.hivemq.extensions.bridge.configuration.entity.MqttEntity.KEEP_ALIVE_MAX_VALUE;

import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.DistributionEntity;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeKeepAliveLimiter {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeKeepAliveLimiter.class);

    /**
     * With a distribution entity, only that vendor's bounds are checked, not the general maximum.
     * Vendors other than AWS and Azure leave the builder as it is.
     */
    public static void applyKeepAliveLimits(final @NotNull BridgeEntity bridgeEntity, final @NotNull Mqtt3ConnectBuilder builder) {
        final Integer keepAlive = bridgeEntity.getMqttEntity().getKeepAlive();

        final DistributionEntity distribution = bridgeEntity.getRemoteBrokerEntity().getDistributionEntity();
        if (distribution != null) {
            switch (distribution.getVendor()) {
                case AWS -> {
                    // The upper and lower AWS bounds are checked independently. A value above the
                    // maximum or below the minimum is replaced by the default, and a value equal
                    // to either bound is kept.
                    if (keepAlive > AWS_KEEP_ALIVE_MAXIMUM) {
                        logger.warn("KeepAlive of {}s was configured for an AWS remote broker for bridge '{}', this exceeds the limit of {}s. " +
                                "Using {}s instead", keepAlive, bridgeEntity.getName(), AWS_KEEP_ALIVE_MAXIMUM, KEEP_ALIVE_DEFAULT);
                        builder.keepAlive(KEEP_ALIVE_DEFAULT);
                    }
                    if (keepAlive < AWS_KEEP_ALIVE_MINIMUM) {
                        logger.warn("KeepAlive of {}s was configured for an AWS remote broker for bridge '{}', this falls below the minimum of {}s. " +
                                "Using {}s instead", keepAlive, bridgeEntity.getName(), AWS_KEEP_ALIVE_MINIMUM, KEEP_ALIVE_DEFAULT);
                        builder.keepAlive(KEEP_ALIVE_DEFAULT);
                    }
                }
                case AZURE -> {
                    // Unlike the AWS check, a value equal to the Azure maximum already counts as
                    // too large. A value equal to the Azure minimum is kept.
                    if (keepAlive >= AZURE_KEEP_ALIVE_MAXIMUM) {
                        logger.warn("KeepAlive of {}s was configured for an Azure IoT Hub remote broker for bridge '{}', this exceeds the limit of {}s. " +
                                "Using {}s instead", keepAlive, bridgeEntity.getName(), AZURE_KEEP_ALIVE_MAXIMUM, KEEP_ALIVE_DEFAULT);
                        builder.keepAlive(KEEP_ALIVE_DEFAULT);
                    }
                    if (keepAlive < AZURE_KEEP_ALIVE_MINIMUM) {
                        logger.warn("KeepAlive of {}s was configured for an Azure IoT Hub remote broker for bridge '{}', this falls below the minimum of {}s. " +
                                "Using {}s instead", keepAlive, bridgeEntity.getName(), AZURE_KEEP_ALIVE_MINIMUM, KEEP_ALIVE_DEFAULT);
                        builder.keepAlive(KEEP_ALIVE_DEFAULT);
                    }
                }
            }
        } else {
            // Without a distribution entity only the general upper bound applies, so small values,
            // including zero, pass unchanged.
            if (keepAlive > KEEP_ALIVE_MAX_VALUE) {
                logger.warn("Keep-alive of {}s was configured for bridge '{}', this exceeds the limit of " +
                        "{}s. Using {}s instead", keepAlive, bridgeEntity.getName(), KEEP_ALIVE_MAX_VALUE, KEEP_ALIVE_DEFAULT);
                builder.keepAlive(KEEP_ALIVE_DEFAULT);
            }
        }
    }

    /**
     * The MQTT 5 overload ignores the distribution entity entirely and checks only the general
     * upper bound. For example, a configured value one above KEEP_ALIVE_MAX_VALUE is replaced with
     * KEEP_ALIVE_DEFAULT.
     */
    public static void applyKeepAliveLimits(final @NotNull BridgeEntity bridgeEntity, final @NotNull Mqtt5ConnectBuilder builder) {
        final int keepAlive = bridgeEntity.getMqttEntity().getKeepAlive();
        if (keepAlive > KEEP_ALIVE_MAX_VALUE) {
            logger.warn("Keep-alive of {}s was configured for bridge '{}', this exceeds the limit of " +
                    "{}s. Using {}s instead", keepAlive, bridgeEntity.getName(), KEEP_ALIVE_MAX_VALUE, KEEP_ALIVE_DEFAULT);
            builder.keepAlive(KEEP_ALIVE_DEFAULT);
        }
    }
}
