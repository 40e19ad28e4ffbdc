/*
 * Subscribes each bridge's remote clients to the bridge's shared SUB topic filters and routes the
 * received publishes to the local broker. For each bridge, subscribeAll builds one metrics object,
 * one callbacks object and one PublishForwarder, which all clients and filters of that bridge
 * share. It then sends one SUBSCRIBE per client and filter and joins every outcome into a single
 * future. unsubscribeAll walks the same bridges and filters but only for connected clients. Once
 * the stop flag is set, subscription outcomes stay silent.
 */
package app.bridge.routing;

import com.hivemq.client.mqtt.datatypes.MqttSharedTopicFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5SubAckException;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;

import bridge.client.BridgeClient;
import bridge.client.BridgeClientManager;
import bridge.client.MqttBridgeClient;
import bridge.metrics.SubscribeMetrics;
import bridge.metrics.TotalMetrics;
import bridge.injection.AssistedSessionFactory;
import bridge.log.BridgeMessageLogger;
import bridge.mapping.PublishMapper;
import app.bridge.metrics.BridgeMetrics;
import app.bridge.metrics.PublishMetrics;
import bridge.state.StateFlag;
import bridge.util.ClientIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BridgeSubscriber {

    @NotNull
    private final BridgeExtensionConfigEntity configEntity;
    @NotNull
    private final PublishService publishService;

    @NotNull
    private final AssistedSessionFactory metricsFactory;
    @NotNull
    private final BridgeMetrics bridgeMetrics;
    @Nullable
    private final PublishMetrics publishMetrics;
    @NotNull
    private final TotalMetrics totalMetrics;
    @NotNull
    private final BridgeMessageLogger messageLogger;

    @NotNull
    private final TopicFilterMapper topicFilterMapper;
    /**
     * Clients per bridge, taken from the client manager at construction and looked up by bridge
     * entity in both subscribe and unsubscribe.
     */
    @NotNull
    private final Map<BridgeEntity, List<BridgeClient>> clientsByBridge;
    @NotNull
    private final PublishMapper publishMapper;
    /**
     * Checked in each subscription outcome. Once it is set, results are neither logged nor
     * counted.
     */
    @NotNull
    private final StateFlag stopFlag;

    @Inject
    public BridgeSubscriber(@NotNull BridgeExtensionConfigEntity configEntity,
                            @NotNull PublishService publishService,
                            @NotNull AssistedSessionFactory metricsFactory,
                            @NotNull BridgeMetrics bridgeMetrics,
                            @Nullable PublishMetrics publishMetrics,
                            @NotNull TotalMetrics totalMetrics,
                            @NotNull BridgeMessageLogger messageLogger,
                            @NotNull TopicFilterMapper topicFilterMapper,
                            @NotNull BridgeClientManager clientManager,
                            @NotNull PublishMapper publishMapper,
                            @NotNull StateFlag stopFlag) {
        this.publishService = publishService;
        this.metricsFactory = metricsFactory;
        this.bridgeMetrics = bridgeMetrics;
        this.publishMetrics = publishMetrics;
        this.totalMetrics = totalMetrics;
        this.messageLogger = messageLogger;

        this.topicFilterMapper = topicFilterMapper;
        this.configEntity = configEntity;

        this.clientsByBridge = clientManager.getClients();

        this.publishMapper = publishMapper;
        this.stopFlag = stopFlag;
    }

    @NotNull
    public CompletableFuture<Void> subscribeAll() {
        final List<CompletableFuture<?>> futures = new ArrayList<>();

        for (BridgeEntity bridgeEntity : configEntity.getBridgeEntities()) {
            // One SubscribeMetrics per bridge, named after the bridge and feeding the shared
            // totals.
            final SubscribeMetrics clientMetrics = metricsFactory.create(bridgeEntity.getName(), totalMetrics);
            final SubscriptionCallbacks subscriptionCallbacks = new SubscriptionCallbacks(messageLogger);
            final PublishForwarder forwarder =
                    new PublishForwarder(publishService, bridgeMetrics, clientMetrics, publishMetrics, subscriptionCallbacks, bridgeEntity, publishMapper);
            final List<MqttSharedTopicFilter> topicFilters = topicFilterMapper.toSubscriptionFilters(bridgeEntity);

            // A bridge with no SUB topics sends no SUBSCRIBE at all.
            if (topicFilters.isEmpty()) {
                continue;
            }

            // subscribeAll expects the map to hold an entry for every bridge that has SUB topics.
            // Each client is cast to MqttBridgeClient, so any other BridgeClient type fails here.
            for (BridgeClient bridgeClient : clientsByBridge.get(bridgeEntity)) {
                final MqttBridgeClient mqttBridgeClient = (MqttBridgeClient) bridgeClient;
                for (MqttSharedTopicFilter topicFilter : topicFilters) {
                    // retainAsPublished keeps the retain flag set by the remote broker. With
                    // manualAcknowledgement, an incoming publish is not acknowledged until
                    // publish.acknowledge() is called, and PublishForwarder calls it on each of
                    // its branches.
                    final CompletableFuture<Mqtt5SubAck> clientSubscriptionFuture = mqttBridgeClient.getClient()
                            .subscribeWith()
                            .topicFilter(topicFilter)
                            .retainAsPublished(true)
                            .callback(publish -> forwarder.forward(mqttBridgeClient.getClient(), publish))
                            .manualAcknowledgement(true)
                            .send()
                            .whenComplete((ack, e) -> {
                                // Once the stop flag is set, outcomes are neither logged nor
                                // counted. The future itself still completes.
                                if (stopFlag.isSet()) {
                                    return;
                                }
                                // In whenComplete, exactly one of ack and e is non-null. A broker
                                // rejection arrives as Mqtt5SubAckException and is logged with its
                                // reason codes; any other failure is logged with its message only.
                                if (ack != null) {
                                    subscriptionCallbacks.onSubscribed(mqttBridgeClient.getClient(), topicFilter);
                                    clientMetrics.recordSubscribe(ClientIds.fromClient(mqttBridgeClient.getClient()));
                                }
                                if (e != null) {
                                    clientMetrics.recordSubscribeFailed(ClientIds.fromClient(mqttBridgeClient.getClient()));
                                    if (e instanceof Mqtt5SubAckException) {
                                        subscriptionCallbacks.onSubscribeRejected(topicFilter, mqttBridgeClient.getClient(), (Mqtt5SubAckException) e);
                                    } else {
                                        subscriptionCallbacks.onSubscribeFailed(topicFilter, mqttBridgeClient.getClient(), e);
                                    }
                                }
                            });

                    // The stored future is the one returned by whenComplete, so it fails when the
                    // subscription fails. The combined future therefore completes exceptionally if
                    // any subscription failed, but only after all of them have completed.
                    futures.add(clientSubscriptionFuture);
                }
            }
        }

        // With no futures, for example when no bridge has SUB topics, allOf returns an already
        // completed future.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Every connected client of a bridge with SUB topics unsubscribes the bridge's shared filters;
     * clients that are not connected are skipped. The future completes once every UNSUBSCRIBE has
     * been answered; a failed one does not keep the clients from being disconnected afterwards.
     */
    @NotNull
    public CompletableFuture<Void> unsubscribeAll() {
        final List<CompletableFuture<?>> futures = new ArrayList<>();

        for (BridgeEntity bridgeEntity : configEntity.getBridgeEntities()) {
            final List<MqttSharedTopicFilter> topicFilters = topicFilterMapper.toSubscriptionFilters(bridgeEntity);
            // Unlike subscribeAll, a bridge without a client entry is skipped here instead of
            // being looked up.
            if (topicFilters.isEmpty() || !clientsByBridge.containsKey(bridgeEntity)) {
                continue;
            }
            for (BridgeClient bridgeClient : clientsByBridge.get(bridgeEntity)) {
                final Mqtt5AsyncClient client = ((MqttBridgeClient) bridgeClient).getClient();
                // An UNSUBSCRIBE can only be sent over a live connection, so disconnected clients
                // are left out.
                if (!client.getState().isConnected()) {
                    continue;
                }
                for (MqttSharedTopicFilter topicFilter : topicFilters) {
                    // exceptionally turns a failed UNSUBSCRIBE into a null result, so the combined
                    // future always completes normally.
                    futures.add(client.unsubscribeWith().topicFilter(topicFilter).send().exceptionally(throwable -> null));
                }
            }
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    @NotNull
    public CompletableFuture<Void> start() {
        // There is nothing to start, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
    }
}
