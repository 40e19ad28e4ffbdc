/*
 * Forwards each publish received from a remote broker to the local broker. forward records
 * incoming metrics, applies hop-count loop prevention when the bridge enables it, maps the message
 * through PublishMapper with the outgoing hop count, and publishes the result through
 * PublishService. The remote publish is acknowledged on every outcome: when it is dropped for its
 * hop count, when the mapper discards it, and once the local publish completes, whether it
 * succeeds or fails. Local publish results go to SubscribeMetrics and SubscriptionCallbacks.
 */
package app.bridge.routing;

import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;

import bridge.metrics.SubscribeMetrics;
import bridge.mapping.PublishMapper;
import app.bridge.metrics.BridgeMetrics;
import app.bridge.metrics.PublishMetrics;
import bridge.util.ClientIds;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishForwarder {

    @NotNull
    private final static Logger logger = LoggerFactory.getLogger(PublishForwarder.class);
    @NotNull
    private final PublishService publishService;
    @NotNull
    private final SubscribeMetrics forwardMetrics;
    /**
     * Optional. When it is null, incoming traffic is not recorded.
     */
    @Nullable
    private final PublishMetrics publishMetrics;
    @NotNull
    private final SubscriptionCallbacks callbacks;
    @NotNull
    private final BridgeEntity bridgeEntity;
    @NotNull
    private final BridgeMetrics bridgeMetrics;
    @NotNull
    private final PublishMapper publishMapper;

    /**
     * BridgeSubscriber creates one forwarder per bridge, and it handles publishes from all of that
     * bridge's clients and filters.
     */
    PublishForwarder(@NotNull PublishService publishService,
                     @NotNull BridgeMetrics bridgeMetrics,
                     @NotNull SubscribeMetrics forwardMetrics,
                     @Nullable PublishMetrics publishMetrics,
                     @NotNull SubscriptionCallbacks callbacks,
                     @NotNull BridgeEntity bridgeEntity,
                     @NotNull PublishMapper publishMapper) {
        this.publishService = publishService;
        this.forwardMetrics = forwardMetrics;
        this.publishMetrics = publishMetrics;
        this.callbacks = callbacks;
        this.bridgeEntity = bridgeEntity;
        this.bridgeMetrics = bridgeMetrics;
        this.publishMapper = publishMapper;
    }

    void forward(@NotNull Mqtt5AsyncClient client, @NotNull Mqtt5Publish publish) {
        // Record.
        if (publishMetrics != null) {
            publishMetrics.recordIncoming(publish);
        }

        // Loop Prevention
        Integer hopCountOut = null;
        // When loop prevention is off, hopCountOut stays null and is passed to the mapper as null.
        if (bridgeEntity.getLoopPreventionEntity().isEnabled()) {
            // Only the first user property with the hop-count name is read; any later duplicates
            // are ignored.
            var incomingHeader = publish.getUserProperties()
                    .asList()
                    .stream()
                    .filter(property -> property.getName().toString().equals("hmq-bridge-hop-count"))
                    .map(property -> property.getValue().toString())
                    .findFirst();

            // We only need to run the header logic when loop prevention is enabled.
            if (incomingHeader.isPresent()) {
                var hopCountIn = incomingHeader.get();
                try {
                    // Example: an incoming "2" becomes 3. A non-numeric value such as "abc", an
                    // empty string or " 2" throws and the message is dropped.
                    hopCountOut = Integer.parseInt(hopCountIn) + 1;
                } catch (NumberFormatException e) {
                    //Record metrics
                    bridgeMetrics.recordLoopPreventionDrop(bridgeEntity.getName());
                    logger.debug("Bridge Extension: PUBLISH with topic '{}' in bridge '{}' contained an invalid hop-count '{}' and will not be forwarded", publish.getTopic(), bridgeEntity.getName(), hopCountIn);
                    publish.acknowledge();
                    return;
                }

                final var max = bridgeEntity.getLoopPreventionEntity().getHopCountLimit();
                // The limit itself is allowed. Example: with a limit of 3, an incoming "2" becomes
                // 3 and is forwarded, while an incoming "3" becomes 4 and is dropped.
                if (hopCountOut > max) {
                    //record metrics
                    bridgeMetrics.recordLoopPreventionDrop(bridgeEntity.getName());
                    logger.debug("Bridge Extension: PUBLISH from the remote broker with topic '{}' in bridge '{}' will not be forwarded because the messages hop-count of '{}' exceeds '{}'", publish.getTopic(), bridgeEntity.getName(), hopCountOut, max);
                    // We acknowledge the incoming message, even if the qos is larger, as we don't want to forward this message.
                    // The message will effectively be blocked from crossing this bridge.
                    publish.acknowledge();
                    return;
                }

            } else {
                // We don't have a header yet. Initialize hop count with one.
                hopCountOut = 1;
            }
        }

        // The start time is taken before mapping, so the recorded duration covers both mapping and
        // the local publish.
        final long startMillis = System.currentTimeMillis();
        final var outgoingPublish = publishMapper.mapToPublish(bridgeEntity, publish, hopCountOut);
        // A null from the mapper means the message is discarded. It is still acknowledged so the
        // remote side is not left waiting.
        if (outgoingPublish == null) {
            // ACK, but don't forward the Publish as it got discarded.
            publish.acknowledge();
        } else {
            // Completion runs asynchronously. The remote message is acknowledged in both branches,
            // so a failed local publish is reported and counted but not retried here.
            publishService
                    .publish(outgoingPublish)
                    .whenComplete((aVoid, throwable) -> {
                        if (throwable == null) {
                            publish.acknowledge();
                            forwardMetrics.recordSubscribedMessage(ClientIds.fromClient(client), startMillis);
                            callbacks.onPublishForwarded(client, outgoingPublish);
                        } else {
                            publish.acknowledge();
                            forwardMetrics.recordFailedMessage(ClientIds.fromClient(client));
                            callbacks.onPublishForwardFailed(publish, throwable);
                        }
                    });
        }
    }
}
