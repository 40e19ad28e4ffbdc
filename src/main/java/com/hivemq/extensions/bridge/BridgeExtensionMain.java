/*
 * Entry point the broker calls to start and stop the bridge. On start it loads and validates the
 * configuration from the extension home folder. It then builds the object graph through the
 * generated Dagger component, using the broker services held in fields, and starts the resulting
 * BridgeManager, which it keeps for extensionStop. Any failure during start is logged and turned
 * into a startup veto on the output rather than thrown.
 */
package com.hivemq.extensions.bridge;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.configuration.service.ConfigurationService;
import com.hivemq.commons.result.Result;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.intializer.InitializerRegistry;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.platform.sdk.api.services.PlatformServices;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseService;

import bridge.config.ConfigPathSupplier;
import bridge.config.validation.BridgeConfigValidator;
import bridge.injection.DaggerBridgeComponent;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeExtensionMain implements ExtensionMain {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeExtensionMain.class);

    private final @NotNull ConsumerService consumerService;
    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull PublishService publishService;
    private final @NotNull InitializerRegistry initializerRegistry;
    private final @NotNull PlatformLicenseService platformLicenseService;
    private final @NotNull PlatformHealthService platformHealthService;

    /**
     * Assigned in extensionStart once the component is built. It stays null if configuration
     * loading fails, which is why extensionStop checks it before stopping.
     */
    private @Nullable BridgeManager bridgeManager;

    /**
     * No-argument constructor that pulls each dependency from the static service accessors; the
     * other constructor takes the same six services directly.
     */
    public BridgeExtensionMain() {
        this(EnterpriseServices.consumerService(),
                Services.metricRegistry(),
                Services.publishService(),
                Services.initializerRegistry(),
                PlatformServices.platformLicenseService(),
                PlatformServices.platformHealthService());
    }

    public BridgeExtensionMain(
            final @NotNull ConsumerService consumerService,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull PublishService publishService,
            final @NotNull InitializerRegistry initializerRegistry,
            final @NotNull PlatformLicenseService platformLicenseService,
            final @NotNull PlatformHealthService platformHealthService
    ) {
        this.consumerService = consumerService;
        this.metricRegistry = metricRegistry;
        this.publishService = publishService;
        this.initializerRegistry = initializerRegistry;
        this.platformLicenseService = platformLicenseService;
        this.platformHealthService = platformHealthService;
    }

    @Override
    public void extensionStart(
            final @NotNull ExtensionStartInput input,
            final @NotNull ExtensionStartOutput output
    ) {

        try {
            final Path extensionHomeFolder = input.getExtensionInformation().getExtensionHomeFolder().toPath();
            final ConfigurationService<BridgeExtensionConfigEntity> configurationService =
                    createConfigurationService(extensionHomeFolder);

            final BridgeExtensionConfigEntity configuration;

            try {
                // Blocks until configuration reading and validation finish. A failure surfaces as
                // ExecutionException, and the message of its cause becomes the startup veto reason
                // before returning early.
                configuration = configurationService.start().get();
            } catch (final ExecutionException e) {
                logger.error("Bridge Extension: Not able to start the extension. Reason: {}", e.getMessage());
                output.preventExtensionStartup(e.getCause().getMessage());
                return;
            }

            // The loaded configuration, the home path and the broker services are handed to the
            // Dagger component, which constructs the BridgeManager and its collaborators.
            bridgeManager = DaggerBridgeComponent.builder()
                    .setConfigEntity(configuration)
                    .setConsumerService(consumerService)
                    .setMetricRegistry(metricRegistry)
                    .setHomePath(extensionHomeFolder)
                    .setPublishService(publishService)
                    .setInitializerRegistry(initializerRegistry)
                    .setHealthService(platformHealthService)
                    .build()
                    .bridge();

            // If start throws, the manager has already run its own stop(), and the exception
            // reaches the catch below.
            bridgeManager.start();
        } catch (final Throwable throwable) {
            // This catch receives anything thrown while resolving the home folder, building the
            // component or starting, errors included, so the broker gets a veto instead of an
            // exception. A non-empty message is logged at error level, with the stack trace only
            // at debug; otherwise the whole throwable is logged at error.
            if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
                logger.error("Bridge Extension: Not able to start the extension. Reason: {}", throwable.getMessage());
                logger.debug("Bridge Extension: Original exception was: ", throwable);
            } else {
                logger.error("Bridge Extension: Not able to start the extension.", throwable);
            }

            output.preventExtensionStartup("Not able to start HiveMQ Enterprise Bridge Extension, reason: " + throwable.getMessage());
        }
    }

    @Override
    public void extensionStop(
            final @NotNull ExtensionStopInput input,
            final @NotNull ExtensionStopOutput output
    ) {

        // Any failure while stopping is logged here and not propagated to the broker.
        try {
            logger.info("Bridge Extension: Stopping extension");
            if (bridgeManager != null) {
                bridgeManager.stop();
            }
        } catch (final Throwable throwable) {
            logger.error("Bridge Extension: Error when stopping the extension", throwable);
        }
    }

    /**
     * Builds, but does not start, the configuration service. The config path is resolved under the
     * home folder, validation uses the current license information, and the transformer wraps the
     * parsed entity unchanged in a successful Result, so the parsed type and the final type are
     * the same class.
     */
    private @NotNull ConfigurationService<BridgeExtensionConfigEntity> createConfigurationService(final @NotNull Path extensionHomeFolder) {

        final ConfigurationService<BridgeExtensionConfigEntity> configService =

                ConfigurationService.builder(BridgeExtensionConfigEntity.class, BridgeExtensionConfigEntity.class)

                        .name("HiveMQ Enterprise Bridge Extension")

                        .validator(new BridgeConfigValidator(platformLicenseService.getLicenseInformation()))

                        .configPathSupplier(new ConfigPathSupplier(extensionHomeFolder))

                        .transformer(Result::success)

                        .build();

        return configService;
    }
}
