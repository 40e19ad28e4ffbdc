/*
 * Forwards PUBLISH messages of one bridge to one of its remote clients and applies loop prevention
 * through a hop-count user property. consume first drops messages whose incremented hop count
 * cannot be parsed or exceeds the configured limit. It then maps topic and QoS and waits on the
 * executor for a rate-limit token. TopicRouter then picks the client for the target topic, which
 * publishes with the new hop count. The stopped flag shared with the registrar turns incoming
 * messages into cancelled consumption once the consumers have been removed, and each outcome
 * resumes the Async output.
 */
package bridge.consumer;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.exceptions.MqttClientStateException;
import com.hivemq.client.mqtt.exceptions.MqttSessionExpiredException;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.TopicEntity;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.MqttMode;

import bridge.client.BridgeClient;
import hbr.errors.BridgeErrorMetrics;
import bridge.log.BridgeMessageLogger;
import hbr.metrics.BridgeMetrics;
import hbr.mqtt.TopicRouter;
import hbr.topic.TopicMapper;

import io.github.bucket4j.SchedulingBucket;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link MessageConsumer} processing PUBLISH to be forwarded to the remote
 * broker(s).
 * <p>
 *         This implementation is used for all vendors except AWS, which uses the
 *         {@link AwsPublishConsumer}.
 */
public class PublishConsumer implements MessageConsumer {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(PublishConsumer.class);

    /**
     * Shared map of all bridges' clients; client selection happens per message against it.
     */
    private final @NotNull Map<BridgeEntity, List<BridgeClient>> clientsByBridge;
    private final @NotNull BridgeEntity bridgeEntity;
    private final @NotNull BridgeMessageLogger messageLogger;

    private final @NotNull BridgeMetrics clientStats;
    private final @NotNull BridgeErrorMetrics bridgeErrors;
    private final @NotNull AtomicBoolean stopped;
    private final @NotNull SchedulingBucket rateLimitBucket;
    private final @NotNull ScheduledExecutorService executor;

    /**
     * @param clientsByBridge A map of bridges to bridge clients.
     * @param bridgeEntity The bridge configuration.
     * @param clientStats Registry for gathering runtime metrics.
     * @param bridgeErrors Metrics reporting for bridge errors, e.g., loop prevention drops.
     * @param messageLogger Message log of outgoing MQTT PUBLISH.
     * @param stopped Flag that is set once the consumers have been removed.
     * @param rateLimitBucket Rate limiter bucket.
     * @param executor ScheduledExecutorService for Bucket callbacks.
     */
    PublishConsumer(
            final @NotNull Map<BridgeEntity, List<BridgeClient>> clientsByBridge,
            final @NotNull BridgeEntity bridgeEntity,
            final @NotNull BridgeMetrics clientStats,
            final @NotNull BridgeErrorMetrics bridgeErrors,
            final @NotNull BridgeMessageLogger messageLogger,
            final @NotNull AtomicBoolean stopped,
            final @NotNull SchedulingBucket rateLimitBucket,
            final @NotNull ScheduledExecutorService executor) {
        this.clientsByBridge = clientsByBridge;
        this.bridgeEntity = bridgeEntity;
        this.bridgeErrors = bridgeErrors;
        this.messageLogger = messageLogger;
        this.stopped = stopped;
        this.clientStats = clientStats;
        this.rateLimitBucket = rateLimitBucket;
        this.executor = executor;
    }

    @Override
    public void consume(
            final @NotNull ConsumerInput consumerInput,
            final @NotNull ConsumerOutput consumerOutput) {
        final PublishPacket publishPacket = consumerInput.getPublish();
        final Async<ConsumerOutput> async = consumerOutput.async();
        // After the consumers have been removed, messages are not forwarded and their consumption
        // is cancelled.
        if (this.stopped.get()) {
            consumerOutput.cancelConsumption();
            async.resume();
            return;
        }
        // Stays null when loop prevention is off, and publish then receives null instead of a
        // count.
        final Integer hopCount;
        if (this.bridgeEntity.getLoopPreventionEntity().isEnabled()) {
            // Reads only the first value of the hop-count property; further values under the same
            // key are ignored.
            final Optional<String> current =
                    publishPacket.getUserProperties().getFirst("hmq-bridge-hop-count");

            if (current.isPresent()) {
                final String currentHopCount = current.get();
                final int newHopCount;
                try {
                    // Increments the received count, so a message arriving with 2 leaves with 3; a
                    // non-integer value is dropped and counted as a loop-prevention drop.
                    newHopCount = Integer.parseInt(currentHopCount) + 1;
                } catch (final NumberFormatException e) {
                    this.bridgeErrors.recordLoopPreventionDrop(this.bridgeEntity.getName());
                    LOG.debug(
                            "Bridge Extension: PUBLISH with topic '{}' in bridge '{}' contained an invalid hop-count '{}' "
                                    +
                                    "and will not be forwarded",
                            publishPacket.getTopic(),
                            this.bridgeEntity.getName(),
                            currentHopCount);
                    async.resume();
                    return;
                }
                final int hopCountLimit = this.bridgeEntity.getLoopPreventionEntity().getHopCountLimit();
                // Example with a limit of 3: an incoming count of 3 becomes 4 and is dropped,
                // while an incoming 2 becomes 3 and is forwarded.
                if (newHopCount > hopCountLimit) {
                    this.bridgeErrors.recordLoopPreventionDrop(this.bridgeEntity.getName());
                    LOG.debug(
                            "Bridge Extension: PUBLISH with topic '{}' in bridge '{}' will not be forwarded to the " +
                                    "remote broker because the messages hop-count of '{}' exceeds '{}'",
                            publishPacket.getTopic(),
                            this.bridgeEntity.getName(),
                            newHopCount,
                            hopCountLimit);
                    async.resume();
                    return;
                }
                hopCount = newHopCount;
            } else {
                // Messages without the property get a count of 1.
                hopCount = 1;
            }
        } else {
            hopCount = null;
        }

        //determine bridge target topic
        final MqttTopic originTopic = MqttTopic.of(publishPacket.getTopic());
        final TopicEntity mappedTopicEntity = TopicMapper.findTopicEntity(
                this.bridgeEntity,
                originTopic,
                MqttMode.PUB);
        if (mappedTopicEntity == null) {
            this.clientStats.markExcluded();
            async.resume();
            LOG.debug("Bridge Extension: Exclude this publish from topic {}", originTopic);
            return;
        }
        final MqttTopic targetTopic = TopicMapper.mapTopic(mappedTopicEntity, this.bridgeEntity, originTopic);
        final MqttQos mappedQos = TopicMapper.mapQos(mappedTopicEntity, publishPacket.getQos());

        // wait until a rate bucket token becomes available
        this.rateLimitBucket.consume(1, this.executor).whenComplete((v, e1) -> {
            if (e1 != null) {
                logFailure(e1);
                async.resume();
            } else {
                try {
                    // Retain is kept only when the incoming message has it and the matched entity
                    // preserves it.
                    final boolean retained = publishPacket.getRetain() && mappedTopicEntity.isPreserveRetained();
                    // The client is chosen per message, after the token wait, for this bridge and
                    // target topic.
                    final BridgeClient bridgeClient = TopicRouter.selectBridgeSink(
                            this.bridgeEntity,
                            this.clientsByBridge,
                            targetTopic);

                    final long timestamp = System.currentTimeMillis();

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Bridge Extension: Using client \"{}\" for bridging to remote topic {} ",
                                bridgeClient.getIdentifier(), publishPacket.getTopic());
                    }

                    bridgeClient
                            .publish(publishPacket, targetTopic, retained, hopCount, mappedQos)
                            .whenComplete((v1, e3) -> {
                                if (e3 == null) {
                                    this.clientStats.recordPublish(bridgeClient.getIdentifier(), timestamp);
                                    this.messageLogger.logOutgoingPublish(
                                            bridgeClient.getIdentifier(),
                                            targetTopic.toString());
                                } else {
                                    // Session expiry or client state errors cancel consumption
                                    // only after a stop; while running, the same errors count as
                                    // failed publishes.
                                    if (e3 instanceof MqttSessionExpiredException ||
                                            e3 instanceof MqttClientStateException) {
                                        if (this.stopped.get()) {
                                            consumerOutput.cancelConsumption();
                                            // Returns right after resuming here, so the shared
                                            // resume below does not run a second time.
                                            async.resume();
                                            return;
                                        }
                                    }
                                    this.clientStats.markPublishFailed(bridgeClient.getIdentifier());
                                    logFailure(e3);
                                }
                                async.resume();
                            });
                } catch (final Exception e2) {
                    // Synchronous failures, for example from client selection or the publish call,
                    // are logged with their bare message and no failed-publish metric, and then
                    // the message is resumed.
                    LOG.error(e2.getMessage());
                    async.resume();
                }
            }
        });
    }

    /**
     * Logs only the exception message at error level; the stack trace is logged only when trace
     * logging is enabled.
     */
    private void logFailure(final @NotNull Throwable t) {
        LOG.error("Bridge Extension: Publish to remote topic failed with reason {}", t.getMessage());
        if (LOG.isTraceEnabled()) {
            LOG.trace("Bridge Extension: Publish to remote topic failed. Original Stacktrace: ",
                    t);
        }
    }
}
