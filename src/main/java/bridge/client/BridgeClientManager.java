/*
 * Builds, connects, activates and shuts down the bridge's MQTT clients, grouped per configured
 * bridge. start() creates the clients through the injected factory and fills the shared concurrent
 * map. connectAll(), setAllActive() and stop() then walk the clients in that map, so start() has
 * to run first. connectAll() combines every client's connect future into one. stop() disconnects
 * each client in turn and logs failures instead of rethrowing them.
 */
package bridge.client;

import com.hivemq.client.mqtt.exceptions.MqttClientStateException;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.extensions.bridge.configuration.entity.GeneralInternalEntity;

import hbr.id.ClientIdGenerator;
import app.bridge.metrics.BridgeMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.logstash.logback.argument.StructuredArguments;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for all {@link BridgeClient}s.
 */
@Singleton
public class BridgeClientManager {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(BridgeClientManager.class);

    private final @NotNull BridgeExtensionConfigEntity config;
    private final @NotNull ClientIdGenerator idGenerator;
    private final @NotNull BridgeMetrics eventReporter;
    private final @NotNull BridgeClientFactory clientFactory;
    /**
     * Keyed by bridge configuration. Each value is an immutable list from List.of, so the client
     * set for a bridge is replaced as a whole rather than edited in place.
     */
    private final @NotNull Map<BridgeEntity, List<BridgeClient>> clients = new ConcurrentHashMap<>();

    @Inject
    public BridgeClientManager(final @NotNull BridgeExtensionConfigEntity config,
                               final @NotNull ClientIdGenerator idGenerator,
                               final @NotNull BridgeMetrics eventReporter,
                               final @NotNull BridgeClientFactory clientFactory) {
        this.config = config;
        this.idGenerator = idGenerator;
        this.eventReporter = eventReporter;
        this.clientFactory = clientFactory;
    }

    /**
     * Creates the clients of every configured bridge but does not connect them. Calling it again
     * replaces each bridge's list with fresh clients.
     */
    public void start() {
        final GeneralInternalEntity generalEntity =
                config.getGeneralInternalEntity();
        for (final BridgeEntity bridge : config.getBridgeEntities()) {
            //Check for static clientIdentifier set
            if (bridge.getClientIdentifier() != null) {
                //Create client
                final BridgeClient client = clientFactory.createClient(
                        bridge.getClientIdentifier(),
                        bridge,
                        generalEntity);

                if (logger.isDebugEnabled()) {
                    logger.debug("Bridge Extension: Bridge {} MQTT client {} added.", bridge.getName(),
                            StructuredArguments.value("clientId", bridge.getClientIdentifier()));
                }
                clients.put(bridge, List.of(client));
            } else {
                // Without an internal entity the bridge gets one client. A max client amount of
                // zero leaves the bridge with an empty list, which connectAll then skips.
                int maxClient = 1;
                if (bridge.getInternalEntity() != null) {
                    maxClient = bridge.getInternalEntity().getMaxClientAmount();
                }
                final BridgeClient[] maxClients = new BridgeClient[maxClient];
                for (int i = 0; i < maxClients.length; i++) {
                    // Ids combine the bridge name, the index and a generated part. For example,
                    // bridge "b" with three clients yields "b-0-…", "b-1-…" and "b-2-…", which
                    // keeps ids distinct among the clients of one bridge.
                    final String clientId = bridge.getName() + '-' + i + '-' + idGenerator.generate();
                    maxClients[i] = clientFactory.createClient(
                            clientId,
                            bridge,
                            generalEntity);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Bridge Extension: Bridge {} MQTT client {} added.", bridge.getName(),
                                StructuredArguments.value("clientId", clientId));
                    }
                }
                clients.put(bridge, List.of(maxClients));
            }
        }
    }

    /**
     * Iterates the configured bridges rather than the map, so a bridge with no entry (start() not
     * yet called) fails with a NullPointerException in the inner loop. The returned future
     * completes once every connect future has finished, and completes exceptionally if any of them
     * failed.
     */
    public @NotNull CompletableFuture<Void> connectAll() {
        final List<CompletableFuture<Void>> connectFutures = new ArrayList<>();
        for (final BridgeEntity bridge : config.getBridgeEntities()) {
            for (final BridgeClient client : clients.get(bridge)) {
                connectFutures.add(client.connect(eventReporter, bridge));
            }
        }
        return CompletableFuture.allOf(connectFutures.toArray(new CompletableFuture[0]));
    }

    /**
     * Failures are caught per client, so one failed disconnect does not stop the remaining clients
     * from being disconnected.
     */
    public void stop() {
        for (final List<BridgeClient> clientList : clients.values()) {
            for (final BridgeClient client : clientList) {
                final String identifier = client.getIdentifier();
                try {
                    client.disconnectBlocking();
                } catch (final Exception e) {
                    // A cause of MqttClientStateException is taken to mean the client was already
                    // disconnected and is logged only at trace level. Any other failure is logged
                    // as an error with its message.
                    if (e.getCause() instanceof MqttClientStateException) {
                        logger.trace("Bridge Extension: Client \"{}\" was already disconnected before shutdown.", identifier);
                    } else {
                        logger.error("Bridge Extension: Error when disconnecting client \"{}\". Reason: {}", identifier, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns the live map itself, so callers see later changes and can also modify it.
     */
    public @NotNull Map<BridgeEntity, List<BridgeClient>> getClients() {
        return clients;
    }

    /**
     * Marks every client currently in the map as active by passing true to its state-change hook.
     * Clients created after this call are not affected.
     */
    public void setAllActive() {
        for (final Map.Entry<BridgeEntity, List<BridgeClient>> e : clients.entrySet()) {
            for (final BridgeClient client : e.getValue()) {
                client.onStateChanged(true);
            }
        }
    }
}
