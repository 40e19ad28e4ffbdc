/*
 * Forwards PUBLISH messages from the broker's consumer service to one remote bridge client, after
 * mapping topic and QoS and waiting for rate-limit tokens. consume checks the shared stopped flag,
 * finds the matching PUB topic entity and takes one token from the general bucket. Messages that
 * keep their retain flag then take a second token from the retained bucket before sendPublish
 * runs. sendPublish records each pending publish future with its send time in inFlight and removes
 * it on completion, while a task scheduled in the constructor disconnects the client once the
 * oldest entry is older than the timeout. Each branch ends by resuming the Async output.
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
import bridge.log.BridgeMessageLogger;
import hbr.metrics.BridgeMetrics;
import hbr.topic.TopicMapper;

import io.github.bucket4j.SchedulingBucket;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsPublishConsumer implements MessageConsumer {
    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(AwsPublishConsumer.class);

    /**
     * Serves as both the period of the stall check and its threshold: 15 seconds in nanoseconds,
     * so it compares directly with System.nanoTime differences.
     */
    public static final long RECONNECT_TIMEOUT_NANOS = Duration.ofSeconds(15).toNanos();

    private final @NotNull BridgeClient client;
    private final @NotNull BridgeEntity bridgeEntity;
    private final @NotNull BridgeMessageLogger messageLogger;

    private final @NotNull BridgeMetrics clientStats;

    /**
     * Shared with the registrar, which sets it after consumer removal; read before forwarding and
     * again when a publish fails.
     */
    private final @NotNull AtomicBoolean stopped;
    /**
     * Every forwarded message takes one token from this bucket.
     */
    private final @NotNull SchedulingBucket rateLimitBucket;
    /**
     * Only messages sent as retained take an extra token here, after the general bucket.
     */
    private final @NotNull SchedulingBucket retainedBucket;
    private final @NotNull ScheduledExecutorService executor;
    /**
     * Maps each publish future that has not completed yet to its System.nanoTime send time;
     * written from bucket and publish callbacks and read by the scheduled check, hence the
     * concurrent map.
     */
    private final @NotNull ConcurrentHashMap<CompletableFuture<?>, Long> inFlight;


    /**
     * @param client A bridge client.
     * @param bridgeEntity The bridge configuration.
     * @param clientStats Registry for gathering runtime metrics.
     * @param messageLogger Message log of outgoing MQTT PUBLISH.
     * @param stopped Flag that is set once the consumers have been removed.
     * @param rateLimitBucket Rate limiter bucket.
     * @param retainedBucket Subordinate AWS rate limiter bucket for retained messages.
     * @param executor ScheduledExecutorService for rate limiter bucket callbacks.
     */
    AwsPublishConsumer(
            final @NotNull BridgeClient client,
            final @NotNull BridgeEntity bridgeEntity,
            final @NotNull BridgeMetrics clientStats,
            final @NotNull BridgeMessageLogger messageLogger,
            final @NotNull AtomicBoolean stopped,
            final @NotNull SchedulingBucket rateLimitBucket,
            final @NotNull SchedulingBucket retainedBucket,
            final @NotNull ScheduledExecutorService executor) {
        this.client = client;
        this.bridgeEntity = bridgeEntity;
        this.messageLogger = messageLogger;
        this.stopped = stopped;
        this.clientStats = clientStats;
        this.rateLimitBucket = rateLimitBucket;
        this.retainedBucket = retainedBucket;
        this.executor = executor;

        this.inFlight = new ConcurrentHashMap<>();

        // The first check runs one timeout after construction and then once per timeout, on the
        // same executor that runs the bucket callbacks.
        executor.scheduleAtFixedRate(this::checkStalledPublishes, RECONNECT_TIMEOUT_NANOS, RECONNECT_TIMEOUT_NANOS, TimeUnit.NANOSECONDS);
    }


    // disconnects the client while a PUBLISH message is in flight for longer than the timeout and resets their send times
    private void checkStalledPublishes() {
        // Does nothing when no publish is in flight, since reducing an empty stream yields an
        // empty Optional. Otherwise l is the oldest send time.
        inFlight.values().stream().reduce(Long::min).ifPresent(l -> {
            // Example: if the oldest send time is 100s on the nanoTime clock and now is 116s, 16s
            // exceeds 15s and the client is disconnected; at exactly 15s it is not.
            final long now = System.nanoTime();
            if (RECONNECT_TIMEOUT_NANOS < now - l) {
                // Resets every pending entry to now, so the same publishes can trigger another
                // disconnect only after staying pending for about another full timeout.
                for (final Map.Entry<CompletableFuture<?>, Long> entry : inFlight.entrySet()) {
                    entry.setValue(now);
                }
                LOG.warn(
                        "Bridge Extension: Reconnecting bridge client because of PUBLISH messages that have not be" +
                                "en acknowledged within {}s",
                        Duration.ofNanos(RECONNECT_TIMEOUT_NANOS).toSeconds());
                // The disconnect runs asynchronously; the check does not wait for it and only logs
                // a failure.
                client.disconnectAsync().whenComplete((v, e) -> {
                    if (e != null) {
                        LOG.error(
                                "Bridge Extension: Error when disconnecting client of bridge \"{}\". " +
                                        "Reason: {}",
                                bridgeEntity.getName(),
                                e.getMessage());
                    }
                });
            }
        });
    }

    @Override
    public void consume(
            final @NotNull ConsumerInput consumerInput,
            final @NotNull ConsumerOutput consumerOutput) {
        final PublishPacket publishPacket = consumerInput.getPublish();
        // async() suspends the output, so each exit path below must call resume.
        final Async<ConsumerOutput> async = consumerOutput.async();
        // After the consumers have been removed, messages are not forwarded and their consumption
        // is cancelled.
        if (this.stopped.get()) {
            consumerOutput.cancelConsumption();
            async.resume();
            return;
        }

        //determine bridge target topic
        final MqttTopic originTopic = MqttTopic.of(publishPacket.getTopic());
        final TopicEntity mappedTopicEntity = TopicMapper.findTopicEntity(
                this.bridgeEntity,
                originTopic,
                MqttMode.PUB);
        // Null means no PUB topic entity of this bridge matches the origin topic; the message is
        // counted as excluded and finished without forwarding.
        if (mappedTopicEntity == null) {
            this.clientStats.markExcluded();
            async.resume();
            LOG.debug("Bridge Extension: Exclude this publish from topic {}", originTopic);
            return;
        }
        final MqttTopic targetTopic = TopicMapper.mapTopic(mappedTopicEntity, this.bridgeEntity, originTopic);
        final MqttQos mappedQos = TopicMapper.mapQos(mappedTopicEntity, publishPacket.getQos());

        // wait until a rate bucket token becomes available
        this.rateLimitBucket.consume(1, this.executor).whenComplete((v, e) -> {
            if (e != null) {
                logFailure(e);
                async.resume();
            } else {
                try {
                    // Retain is kept only when the incoming message has it and the entity
                    // preserves it; a retained message on an entity without preservation is sent
                    // as non-retained and skips the retained bucket.
                    final boolean retained = publishPacket.getRetain() && mappedTopicEntity.isPreserveRetained();

                    // Wall-clock time taken after the token wait and handed to the metrics on
                    // success.
                    final long timestamp = System.currentTimeMillis();

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Bridge Extension: Using client \"{}\" for bridging to remote topic {} ",
                                client.getIdentifier(), publishPacket.getTopic());
                    }

                    if (!retained) {
                        sendPublish(consumerOutput, publishPacket, async, targetTopic, false, client, timestamp, mappedQos);
                    } else {
                        // wait until a rate bucket token for retained messages becomes available
                        this.retainedBucket.consume(1, this.executor).whenComplete((v1, e1) -> {
                            if (e1 != null) {
                                logFailure(e1);
                                async.resume();
                            } else {
                                try {
                                    sendPublish(consumerOutput, publishPacket, async, targetTopic, true, client, timestamp, mappedQos);
                                } catch (final Exception e2) {
                                    logFailure(e2);
                                    async.resume();
                                }
                            }
                        });
                    }
                } catch (final Exception e1) {
                    logFailure(e1);
                    async.resume();
                }
            }
        });
    }


    /**
     * Logs only the exception message at error level; the full stack trace appears only when trace
     * logging is enabled.
     */
    private void logFailure(final @NotNull Throwable t) {
        LOG.error("Bridge Extension: Publish to remote topic failed with reason {}", t.getMessage());
        if (LOG.isTraceEnabled()) {
            LOG.trace("Bridge Extension: Publish to remote topic failed. Original Stacktrace: ",
                    t);
        }
    }

    private void sendPublish(
            final @NotNull ConsumerOutput consumerOutput,
            final @NotNull PublishPacket publishPacket,
            final @NotNull Async<ConsumerOutput> async,
            final @NotNull MqttTopic targetTopic,
            final boolean retained,
            final @NotNull BridgeClient client,
            final long timestamp,
            final @NotNull MqttQos mappedQos) {

        // Monotonic send time used by the stall check, separate from the wall-clock timestamp that
        // the metrics receive.
        final long timeNanos = System.nanoTime();
        // Passes null where PublishConsumer passes its hop count.
        final CompletableFuture<Void> published = client.publish(publishPacket, targetTopic, retained, null, mappedQos);
        // The entry is stored before whenComplete is attached, so even a future that has already
        // completed is removed again by the callback that runs afterwards.
        inFlight.put(published, timeNanos);

        published.whenComplete((v, e) -> {
            try {
                inFlight.remove(published);
                if (e == null) {
                    this.clientStats.recordPublish(
                            client.getIdentifier(),
                            timestamp);
                    this.messageLogger.logOutgoingPublish(client.getIdentifier(), targetTopic.toString());
                } else if ((e instanceof MqttSessionExpiredException || e instanceof MqttClientStateException)
                        && this.stopped.get()) {
                    consumerOutput.cancelConsumption();
                } else {
                    this.clientStats.markPublishFailed(client.getIdentifier());
                    logFailure(e);
                }
            } catch (final Exception e1) {
                logFailure(e1);
            } finally {
                // resume sits in finally so that a throwing metric or logger call cannot leave the
                // message suspended.
                async.resume();
            }
        });
    }
}
