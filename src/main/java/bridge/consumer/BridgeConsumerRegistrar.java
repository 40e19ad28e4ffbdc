/*
 * Creates one consumer for each configured bridge that has PUB topic filters and registers it with
 * the consumer service under the lower-cased bridge name. Bridges whose remote distribution vendor
 * is AWS get an AwsPublishConsumer bound to the bridge's first client plus a retained-message
 * bucket; the others get a PublishConsumer that picks among the bridge's clients. Every consumer
 * shares this registrar's stopped flag, which unregisterConsumers sets once all recorded removals
 * have succeeded. Only names whose registration completed successfully are removed, so a
 * registration still pending during unregistration stays registered.
 */
package bridge.consumer;

import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution.Vendor;

import bridge.client.BridgeClient;
import bridge.client.BridgeClientManager;
import hbr.errors.BridgeErrorMetrics;
import bridge.injection.AssistedRequestFactory;
import bridge.log.BridgeMessageLogger;
import hbr.metrics.BridgeMetrics;
import hbr.metrics.TotalMetrics;
import hbr.ratelimit.SchedulingBucketFactory;

import io.github.bucket4j.SchedulingBucket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration of per-bridge MQTT PUBLISH consumer implementations.
 */
public class BridgeConsumerRegistrar {
    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(BridgeConsumerRegistrar.class);

    private final @NotNull BridgeExtensionConfigEntity config;
    private final @NotNull ConsumerOptionsFactory optionsFactory;
    private final @NotNull ConsumerService consumerService;

    private final @NotNull BridgeErrorMetrics bridgeErrors;
    private final @NotNull TotalMetrics totalMetrics;
    private final @NotNull AssistedRequestFactory bridgeMetricsFactory;
    private final @NotNull BridgeMessageLogger messageLogger;
    /**
     * Taken from the client manager once at construction; the same map goes to every
     * PublishConsumer.
     */
    private final @NotNull Map<BridgeEntity, List<BridgeClient>> clientsByBridge;
    private final @NotNull SchedulingBucketFactory bucketFactory;
    private final @NotNull ScheduledExecutorService executor;
    /**
     * Names whose registration future completed successfully; thenRun adds them from completion
     * threads, hence the concurrent queue.
     */
    private final @NotNull ConcurrentLinkedQueue<String> registeredNames = new ConcurrentLinkedQueue<>();
    /**
     * One flag shared by every consumer built here; it stays false until all removals have
     * succeeded.
     */
    private final @NotNull AtomicBoolean stopped = new AtomicBoolean(false);

    @Inject
    public BridgeConsumerRegistrar(
            final @NotNull BridgeExtensionConfigEntity config,
            final @NotNull ConsumerOptionsFactory optionsFactory,
            final @NotNull ConsumerService consumerService,
            final @NotNull BridgeErrorMetrics bridgeErrors,
            final @NotNull TotalMetrics totalMetrics,
            final @NotNull AssistedRequestFactory bridgeMetricsFactory,
            final @NotNull BridgeMessageLogger messageLogger,
            final @NotNull BridgeClientManager clientManager,
            final @NotNull SchedulingBucketFactory bucketFactory,
            final @Named("bucket-executor-service") @NotNull ScheduledExecutorService executor) {
        this.consumerService = consumerService;
        this.optionsFactory = optionsFactory;
        this.config = config;
        this.bridgeErrors = bridgeErrors;
        this.totalMetrics = totalMetrics;
        this.bridgeMetricsFactory = bridgeMetricsFactory;
        this.messageLogger = messageLogger;
        this.clientsByBridge = clientManager.getClients();
        this.bucketFactory = bucketFactory;
        this.executor = executor;
    }

    /**
     * Register all MQTT PUBLISH {@link MessageConsumer} implementation for each
     * configured bridge.
     *
     * @return A future that completes when all registrations are done.
     * */
    @NotNull
    public CompletableFuture<Void> registerConsumers() {
        final List<CompletableFuture<Void>> registrationFutures = new ArrayList<>();
        for (final BridgeEntity entity : this.config.getBridgeEntities()) {
            final ConsumerOptions options = this.optionsFactory.buildConsumerOptions(entity);
            // Null options mean the bridge has no PUB topic filters, so no bucket, metrics or
            // consumer is created for it.
            if (options != null) {
                final SchedulingBucket bucket = this.bucketFactory.createOutboundScheduler(entity);

                final BridgeMetrics clientStats =
                        this.bridgeMetricsFactory.create(entity.getName(), totalMetrics);
                final MessageConsumer consumer;
                // A bridge without a distribution entity is treated as non-AWS.
                if (entity.getRemoteBrokerEntity().getDistributionEntity() != null &&
                        entity
                                .getRemoteBrokerEntity()
                                .getDistributionEntity()
                                .getVendor() == Vendor.AWS) {
                    // use AWS-specific publish consumer
                    final SchedulingBucket retained = this.bucketFactory.createRetainedScheduler(entity);

                    // Only the first client of the bridge is used; an empty list makes get(0)
                    // throw, and a bridge missing from the map yields a NullPointerException.
                    final BridgeClient client = this.clientsByBridge.get(entity).get(0);
                    consumer =
                            new AwsPublishConsumer(
                                    client,
                                    entity,
                                    clientStats,
                                    this.messageLogger,
                                    this.stopped,
                                    bucket,
                                    retained,
                                    this.executor);
                } else {
                    consumer =
                            new PublishConsumer(
                                    this.clientsByBridge,
                                    entity,
                                    clientStats,
                                    this.bridgeErrors,
                                    this.messageLogger,
                                    this.stopped,
                                    bucket,
                                    this.executor);
                }
                // register consumer
                final String consumerName = entity.getName().toLowerCase(Locale.ROOT);
                LOG.debug("Bridge Extension: Register consumer {} for bridge {} ", consumerName, entity.getName());
                // The supplier returns the same consumer instance on every call. Names are
                // lower-cased, so bridges named "Cloud" and "cloud" both register as "cloud".
                final CompletableFuture<Void> register =
                        this.consumerService
                                .registerConsumer(consumerName, options, () -> consumer)
                                .thenRun(() -> this.registeredNames.add(consumerName));
                registrationFutures.add(register);
            }
        }

        // Completes once every registration has finished and completes exceptionally if any of
        // them fails; successful ones still record their names. With no bridges it completes at
        // once.
        return CompletableFuture.allOf(registrationFutures.toArray(new CompletableFuture[0]));
    }



    /**
     * Removes only the recorded names; with none recorded, allOf of an empty array completes
     * immediately and the flag is set right away.
     */
    public @NotNull CompletableFuture<Void> unregisterConsumers() {
        final List<CompletableFuture<Void>> removeFutures = new ArrayList<>();
        for (final String key : this.registeredNames) {
            final CompletableFuture<Void> removeFuture = this.consumerService.removeConsumer(key);
            removeFutures.add(removeFuture);
        }
        // If any removal fails, thenRun is skipped and the stopped flag stays false.
        return CompletableFuture.allOf(removeFutures.toArray(new CompletableFuture[] {}))
                .thenRun(() -> stopped.set(true));
    }
}
