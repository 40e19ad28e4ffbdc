/*
 * Runs the bridge lifecycle over the injected collaborators. start() creates the MQTT clients,
 * requests producer subscriptions, connects to the remote brokers, registers consumers and then
 * marks the clients active. Depending on the blocking-start setting, it either waits for every
 * step or tolerates connection failures. It also installs the hop-count client initializer when
 * that is enabled, and it registers a health callback. stop() sets the shared stop flag, removes
 * consumers and subscriptions, then stops the clients and the bucket executor; a failed start
 * calls stop() before rethrowing.
 */
package com.hivemq.extensions.bridge;

import com.hivemq.extension.sdk.api.services.intializer.InitializerRegistry;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.platform.sdk.api.services.builders.PlatformBuilders;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.health.api.HealthStatus;

import app.bridge.routing.BridgeSubscriber;
import bridge.client.BridgeClientManager;
import bridge.consumer.BridgeConsumerRegistrar;
import bridge.hopcount.HopCountClientInitializer;
import bridge.state.StateFlag;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeManager {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeExtensionMain.class);

    private final @NotNull BridgeConsumerRegistrar consumerManager;
    private final @NotNull BridgeSubscriber producerManager;
    private final @NotNull BridgeClientManager clientManager;
    private final @NotNull ScheduledExecutorService bucketExecutor;
    private final @NotNull HopCountClientInitializer clientInitializer;
    private final @NotNull InitializerRegistry initializerRegistry;
    private final @NotNull StateFlag stopFlag;
    private final @NotNull BridgeExtensionConfigEntity configEntity;
    private final @NotNull PlatformHealthService healthService;

    @Inject
    public BridgeManager(
            final @NotNull BridgeExtensionConfigEntity configEntity,
            final @NotNull BridgeConsumerRegistrar consumerManager,
            final @NotNull BridgeSubscriber producerManager,
            final @NotNull BridgeClientManager clientManager,
            final @Named("bucket-executor-service") @NotNull ScheduledExecutorService executorService,
            final @NotNull HopCountClientInitializer clientInitializer,
            final @NotNull InitializerRegistry initializerRegistry,
            final @NotNull StateFlag stopFlag,
            final @NotNull PlatformHealthService healthService) {

        this.configEntity = configEntity;
        this.consumerManager = consumerManager;
        this.producerManager = producerManager;
        this.clientManager = clientManager;
        this.bucketExecutor = executorService;
        this.clientInitializer = clientInitializer;
        this.initializerRegistry = initializerRegistry;
        this.stopFlag = stopFlag;
        this.healthService = healthService;
    }

    public void start() {
        try {
            logger.trace("Bridge Extension: Configuration loaded successfully.");

            // With no bridges configured nothing is started, but the health callback below is
            // still registered and reports DEGRADED.
            if (configEntity.getBridgeEntities().isEmpty()) {
                logger.warn("Bridge Extension: No enabled bridges are configured for bridge extension, please check the bridge extension configuration file");
            } else {
                if (configEntity.getGeneralInternalEntity().isBlockingStart()) {
                    startBlocking();
                } else {
                    startNonBlocking();
                }

                // Installed only when bridges exist and hop-count removal is enabled, after
                // clients and consumers have started.
                if (configEntity.getHopCountRemovalEntity().isEnabled()) {
                    initializerRegistry.setClientInitializer(clientInitializer);
                }
            }

            // The callback reads the configuration each time it runs. For example, three bridges
            // give status UP with bridges-count 3, and zero bridges give DEGRADED with 0.
            healthService.registerHealthCallback(() -> Map.of(
                    "configuration",
                    PlatformBuilders.healthComponent()
                            .status(configEntity.getBridgeEntities().isEmpty() ? HealthStatus.DEGRADED : HealthStatus.UP)
                            .detail("bridges-count", configEntity.getBridgeEntities().size())
                            .build()
            ));
        } catch (Exception e) {
            // A partial startup is torn down before the original exception is rethrown. A failure
            // inside stop() is dropped, so it cannot replace the start failure.
            try {
                stop();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    @SneakyThrows
    private void startNonBlocking() {
        clientManager.start();
        logger.debug("Bridge Extension: MQTT clients created successfully.");

        // Subscriptions are requested before connecting, but this future is never awaited; its
        // completion is only logged.
        final CompletableFuture<Void> producersStarted = producerManager.subscribeAll();
        logger.info("Bridge Extension: Connecting to remote brokers...");

        // A failed connectAll only logs a warning, and startup continues to consumer registration
        // regardless.
        try {
            clientManager.connectAll().get();
            logger.debug("Bridge Extension: Clients connected successfully.");
        } catch (Exception e) {
            logger.warn("Bridge Extension: Not all clients could connect successfully to remote brokers. The clients will retry the connection.");
        }

        producersStarted.thenRun(() -> logger.debug("Bridge Extension: Successfully established full connection to remote brokers."));

        // Consumer registration is still awaited, so a failure here aborts the start.
        consumerManager.registerConsumers().get();
        logger.debug("Bridge Extension: Consumer manager started successfully.");

        // Clients are marked active only after consumers are registered.
        clientManager.setAllActive();
    }

    @SneakyThrows
    private void startBlocking() {
        clientManager.start();
        logger.debug("Bridge Extension: MQTT clients created successfully.");

        final CompletableFuture<Void> producersStarted = producerManager.subscribeAll();
        logger.info("Bridge Extension: Connecting to remote brokers...");

        clientManager.connectAll().get();
        logger.debug("Bridge Extension: Client manager - clients connected successfully.");

        producersStarted.get();
        logger.info("Bridge Extension: Successfully connected to remote brokers.");

        consumerManager.registerConsumers().get();
        logger.debug("Bridge Extension: Consumer manager started successfully.");

        clientManager.setAllActive();
    }

    @SneakyThrows
    public void stop() {
        // stop() also runs after a failed start(), so it can meet collaborators that were never
        // started.
        stopFlag.set();
        // Consumers are removed first so that no new messages reach the bridge while producers and
        // clients shut down.
        // Clients and the executor are stopped even when removing consumers or subscriptions fails.
        try {
            consumerManager.unregisterConsumers().get();
            logger.trace("Bridge Extension: Consumer manager stopped successfully.");

            producerManager.unsubscribeAll().get();
            logger.trace("Bridge Extension: Producer manager stopped successfully.");
        } finally {
            clientManager.stop();
            logger.trace("Bridge Extension: Client manager stopped successfully.");

            this.bucketExecutor.shutdown();
            // Waits at most 30 seconds for queued bucket tasks. The boolean result is ignored, so
            // stop returns even if tasks are still running.
            this.bucketExecutor.awaitTermination(30, TimeUnit.SECONDS);
            logger.trace("Bridge Extension: Bucket Executor stopped successfully.");
        }
    }
}
