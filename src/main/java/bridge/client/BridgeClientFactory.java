/*
 * Builds a version-specific bridge client from configuration. createClient picks MQTT 5 or MQTT 3
 * from the configured version. The matching path then reads host and port and starts a client
 * builder with automatic reconnect. It layers TLS, WebSocket and authentication onto that builder,
 * picks a listener and wraps the resulting async client. The injected metrics, message logger, TLS
 * factories and stop flag are shared by every client it creates, while each client gets its own
 * fresh connect future.
 */
package bridge.client;

import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.ConnectionEntity;
import com.hivemq.extensions.bridge.configuration.entity.GeneralInternalEntity;
import com.hivemq.extensions.bridge.configuration.entity.RemoteBrokerEntity;

import app.bridge.metrics.BridgeMetrics;
import app.bridge.metrics.PublishMetrics;
import bridge.log.BridgeMessageLogger;
import bridge.state.StateFlag;
import bridge.tls.TlsFactories;
import hbr.listener.BlockingStartListener;
import hbr.listener.BridgeListener;
import hbr.listener.ConnectionListener;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Creates {@link BridgeClient} instances.
public class BridgeClientFactory {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(BridgeClientManager.class);

    private final @NotNull BridgeMetrics bridgeMetrics;
    /**
     * May be null; it is passed unchanged to every client, which then skips outgoing-publish
     * recording.
     */
    private final @Nullable PublishMetrics publishMetrics;
    private final @NotNull BridgeMessageLogger messageLogger;
    private final @NotNull TlsFactories tlsFactories;
    /**
     * Handed to every listener created here, so all clients from this factory share one flag.
     */
    private final @NotNull StateFlag stopFlag;

    @Inject
    BridgeClientFactory(
        final @NotNull BridgeMetrics bridgeMetrics,
        final @Nullable PublishMetrics publishMetrics,
        final @NotNull BridgeMessageLogger messageLogger,
        final @NotNull TlsFactories tlsFactories,
        final @NotNull StateFlag stopFlag) {

        this.bridgeMetrics = bridgeMetrics;
        this.publishMetrics = publishMetrics;
        this.messageLogger = messageLogger;
        this.tlsFactories = tlsFactories;
        this.stopFlag = stopFlag;
    }

    /**
     * Only an exact V_5 selects the MQTT 5 path. Any other value, including null, falls through to
     * MQTT 3 and yields a Mqtt3BridgeClient.
     */
    @NotNull BridgeClient createClient(
        final @NotNull String clientId,
        final @NotNull BridgeEntity bridgeEntity,
        final @NotNull GeneralInternalEntity generalEntity) {

        if (bridgeEntity.getMqttEntity().getMqttVersion() == MqttVersion.V_5) {
            return createMqtt5Client(clientId, bridgeEntity, generalEntity);
        }

        return createMqtt3Client(clientId, bridgeEntity, generalEntity);
    }

    /**
     * Builds the MQTT 5 client. The TLS, WebSocket and auth helpers each mutate the same builder
     * in place and leave it unchanged when their feature is off.
     */
    private @NotNull MqttBridgeClient createMqtt5Client(
        final @NotNull String clientId,
        final @NotNull BridgeEntity bridgeEntity,
        final @NotNull GeneralInternalEntity generalEntity) {
            
        final ConnectionEntity connectionEntity = bridgeEntity.getRemoteBrokerEntity().getConnectionEntity();
        final RemoteBrokerEntity remoteBrokerEntity = bridgeEntity.getRemoteBrokerEntity();

        final String remoteHost = connectionEntity.getHost();
        // Host and port are checked before any builder work, so a configuration gap fails here
        // with a readable message rather than deeper in client setup.
        if (remoteHost == null) { throw new NullPointerException("Remote broker address could not be obtained from configuration."); }
        final Integer port = connectionEntity.getPort();
        if (port == null) { throw new NullPointerException("Remote broker port could not be obtained from configuration."); }

        // Reconnection uses the library's default automatic-reconnect settings. Host and port must
        // be set before the helpers below add to the builder.
        final Mqtt5ClientBuilder builder = Mqtt5Client.builder().automaticReconnectWithDefaultConfig().serverHost(remoteHost).serverPort(port);
        applyTls5(remoteBrokerEntity, connectionEntity, builder, clientId);
        applyWebSocket5(connectionEntity, builder);
        applyAuth5(builder, bridgeEntity);

        // A new future for each client. It is shared with the wrapper returned below and, on the
        // non-blocking path, with the ConnectionListener.
        final CompletableFuture<Void> connectFuture = new CompletableFuture<>();

        final BridgeListener listener;
        // With blocking start, the listener gets the configured reconnect attempt limit and delay
        // instead of the connect future. Otherwise, the ConnectionListener receives the future it
        // can complete.
        if (generalEntity.isBlockingStart()) {
            listener = new BlockingStartListener(
                bridgeMetrics,
                messageLogger,
                bridgeEntity,
                stopFlag,
                clientId,
                generalEntity.blockingStartMaxReconnectAttempts(),
                generalEntity.blockingStartReconnectDelay());
        }
        else {
            listener = new ConnectionListener(bridgeMetrics, messageLogger, bridgeEntity, stopFlag, connectFuture, clientId);
        }
        // The one listener instance is registered for both connected and disconnected events, and
        // the MQTT identifier is the same clientId used for logs.
        final Mqtt5AsyncClient client = builder
            .identifier(clientId)
            .addConnectedListener(listener)
            .addDisconnectedListener(listener)
            .buildAsync();

        // The wrapper receives the same future and listener that were wired into the client above.
        return new MqttBridgeClient(client, publishMetrics, connectFuture, listener, clientId);
    }

    /**
     * Mirrors the MQTT 5 path step for step, using the MQTT 3 builder, helpers and wrapper types.
     */
    private @NotNull Mqtt3BridgeClient createMqtt3Client(
        final @NotNull String clientId,
        final @NotNull BridgeEntity bridgeEntity,
        final @NotNull GeneralInternalEntity generalEntity) {
        
        final ConnectionEntity connectionEntity = bridgeEntity.getRemoteBrokerEntity().getConnectionEntity();
        final RemoteBrokerEntity remoteBrokerEntity = bridgeEntity.getRemoteBrokerEntity();

        final String remoteHost = connectionEntity.getHost();
        if (remoteHost == null) { throw new NullPointerException("Remote broker address could not be obtained from configuration."); }
        final Integer port = connectionEntity.getPort();
        // Same fail-fast checks as the MQTT 5 path: a null host or port throws before the builder
        // is created.
        if (port == null) { throw new NullPointerException("Remote broker port could not be obtained from configuration."); }

        final Mqtt3ClientBuilder builder = Mqtt3Client.builder().automaticReconnectWithDefaultConfig().serverHost(remoteHost).serverPort(port);
        applyTls3(remoteBrokerEntity, connectionEntity, builder, clientId);
        applyWebSocket3(connectionEntity, builder);
        applyAuth3(builder, bridgeEntity);

        // Fresh per client, exactly as on the MQTT 5 path.
        final CompletableFuture<Void> connectFuture = new CompletableFuture<>();

        final BridgeListener listener;
        // Listener choice follows the same blocking-start rule as on the MQTT 5 path.
        if (generalEntity.isBlockingStart()) {
            listener = new BlockingStartListener(
                bridgeMetrics,
                messageLogger,
                bridgeEntity,
                stopFlag,
                clientId,
                generalEntity.blockingStartMaxReconnectAttempts(),
                generalEntity.blockingStartReconnectDelay());
        }
        else {
            listener = new ConnectionListener(bridgeMetrics, messageLogger, bridgeEntity, stopFlag, connectFuture, clientId);
        }

        // The listener is attached for both connect and disconnect events before the async client
        // is built.
        final Mqtt3AsyncClient client = builder
        .identifier(clientId)
        .addConnectedListener(listener)
        .addDisconnectedListener(listener)
        .buildAsync();

        return new Mqtt3BridgeClient(client, publishMetrics, connectFuture, listener, clientId);
    }

    /**
     * A credential counts only when it is non-null and non-empty, so null and "" are treated
     * alike. Each of the three non-empty combinations applies simple auth with just the
     * credentials present. For example, user "" and password "p" takes the password-only branch.
     * Passwords are encoded as UTF-8 bytes.
     */
    private void applyAuth5(final @NotNull Mqtt5ClientBuilder builder, final @NotNull BridgeEntity bridge) {
        final boolean hasUserName = bridge.getRemoteUser() != null  && !bridge.getRemoteUser().isEmpty();
        final boolean hasPassword = bridge.getRemotePassword() != null && !bridge.getRemotePassword().isEmpty();

        if (hasUserName && hasPassword) {
            builder.
            simpleAuth().
            username(bridge.getRemoteUser()).
            password(bridge.getRemotePassword().getBytes(StandardCharsets.UTF_8)).
            applySimpleAuth();

            LOG.debug("Bridge Extension: Using password and username to authenticate at the remote broker for bridge {}.", bridge.getName());
        }
        else if (hasUserName) {
            builder.
            simpleAuth().
            username(bridge.getRemoteUser()).
            applySimpleAuth();

            LOG.debug("Bridge Extension: Using username to authenticate at the remote broker for bridge {}.", bridge.getName());
        }
        else if (hasPassword) {
            builder.
            simpleAuth().
            password(bridge.getRemotePassword().getBytes(StandardCharsets.UTF_8)).
            applySimpleAuth();

            LOG.debug("Bridge Extension: Using password to authenticate at the remote broker for bridge {}.", bridge.getName());
            
        }
        else {
            // Nothing is added to the builder here, so the CONNECT carries no credentials.
            LOG.debug("Bridge Extension: Neither password nor username given. No authentication is used for bridge {}.", bridge.getName());
        }
    }

    /**
     * Uses the same non-null, non-empty rule as applyAuth5 but has only two auth branches. A
     * password given without a username reaches the final branch, and no simple auth is applied.
     */
    private void applyAuth3(final @NotNull Mqtt3ClientBuilder builder, final @NotNull BridgeEntity bridge) {
        final boolean hasUserName = bridge.getRemoteUser() != null  && !bridge.getRemoteUser().isEmpty();
        final boolean hasPassword = bridge.getRemotePassword() != null && !bridge.getRemotePassword().isEmpty();

        // Both present: the username and the UTF-8 password bytes go into one simple-auth block.
        if (hasUserName && hasPassword) {
            builder.
            simpleAuth().
            username(bridge.getRemoteUser()).
            password(bridge.getRemotePassword().getBytes(StandardCharsets.UTF_8)).
            applySimpleAuth();

            LOG.debug("Bridge Extension: Using password and username to authenticate at the remote broker for bridge {}.", bridge.getName());
        }
        else if (hasUserName) {
            builder.
            simpleAuth().
            username(bridge.getRemoteUser()).
            applySimpleAuth();

            LOG.debug("Bridge Extension: Using username to authenticate at the remote broker for bridge {}.", bridge.getName());
        }
        else {
            LOG.debug("Bridge Extension: Neither username nor username and password given. No authentication is used for bridge {}.", bridge.getName());
        }
    }

    /**
     * Changes the builder only when a WebSocket entity exists and is enabled. The server path is
     * then taken from that entity; otherwise the builder is left as it was.
     */
    void applyWebSocket5(
        final @NotNull ConnectionEntity connectionEntity,
        final @NotNull Mqtt5ClientBuilder mqtt5ClientBuilder) {
    
        if (connectionEntity.getWebsocketEntity() != null && connectionEntity.getWebsocketEntity().isEnabled()) {
            mqtt5ClientBuilder.
            webSocketConfig().
            serverPath(connectionEntity.getWebsocketEntity().getServerPath()).
            applyWebSocketConfig();

            LOG.trace("Bridge Extension: Websocket config added");
        }
    }

    /**
     * Same condition and effect as applyWebSocket5, applied to the MQTT 3 builder.
     */
    void applyWebSocket3(
        final @NotNull ConnectionEntity connectionEntity,
        final @NotNull Mqtt3ClientBuilder mqtt3ClientBuilder) {
    
        if (connectionEntity.getWebsocketEntity() != null && connectionEntity.getWebsocketEntity().isEnabled()) {
            mqtt3ClientBuilder.
            webSocketConfig().
            serverPath(connectionEntity.getWebsocketEntity().getServerPath()).
            applyWebSocketConfig();

            LOG.trace("Bridge Extension: Websocket config added");
        }
    }

    /**
     * Returns without changes when TLS is not configured or is disabled. Otherwise, the hostname
     * verifier is built from the same configured host the builder connects to. Trust and key
     * manager factories are built from the remote broker settings and the client id. Cipher suites
     * and protocols also come from the remote broker entity.
     */
    private void applyTls5(
        final @NotNull RemoteBrokerEntity remoteBrokerEntity, 
        final @NotNull ConnectionEntity connectionEntity, 
        final @NotNull Mqtt5ClientBuilder clientBuilder, 
        final @NotNull String clientId) {

        if (remoteBrokerEntity.getTlsEntity() == null || !remoteBrokerEntity.getTlsEntity().isEnabled()) {
            return;
        }
        final BridgeHostnameVerifier hostnameVerifier = new BridgeHostnameVerifier(connectionEntity.getHost());

        // All SSL settings are collected in one sslConfig block and take effect only through
        // applySslConfig at the end of the chain.
        clientBuilder.
        sslConfig().
        hostnameVerifier(hostnameVerifier).
        trustManagerFactory(tlsFactories.createTrustManagerFactory(remoteBrokerEntity, clientId)).
        keyManagerFactory(tlsFactories.createKeyManagerFactory(remoteBrokerEntity, clientId)).
        cipherSuites(tlsFactories.getCipherSuites(remoteBrokerEntity)).
        protocols(tlsFactories.getProtocols(remoteBrokerEntity)).
        applySslConfig();

        LOG.trace("Bridge Extension: Client ssl config added");
    }

    /**
     * Same early return and SSL settings as applyTls5, applied to the MQTT 3 builder.
     */
    private void applyTls3(
        final @NotNull RemoteBrokerEntity remoteBrokerEntity, 
        final @NotNull ConnectionEntity connectionEntity, 
        final @NotNull Mqtt3ClientBuilder clientBuilder, 
        final @NotNull String clientId) {

        if (remoteBrokerEntity.getTlsEntity() == null || !remoteBrokerEntity.getTlsEntity().isEnabled()) {
            return;
        }
        // Verifies against the configured host, just as on the MQTT 5 path.
        final BridgeHostnameVerifier hostnameVerifier = new BridgeHostnameVerifier(connectionEntity.getHost());

        clientBuilder.
        sslConfig().
        hostnameVerifier(hostnameVerifier).
        trustManagerFactory(tlsFactories.createTrustManagerFactory(remoteBrokerEntity, clientId)).
        keyManagerFactory(tlsFactories.createKeyManagerFactory(remoteBrokerEntity, clientId)).
        cipherSuites(tlsFactories.getCipherSuites(remoteBrokerEntity)).
        protocols(tlsFactories.getProtocols(remoteBrokerEntity)).
        applySslConfig();

        LOG.trace("Bridge Extension: Client ssl config added");
    }
}
