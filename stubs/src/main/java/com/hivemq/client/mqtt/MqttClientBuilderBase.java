// Stand-in for the MQTT client API the bridge calls: the builder settings shared by the MQTT 5 and 3.1.1 clients; works over Eclipse Paho.
package com.hivemq.client.mqtt;

import com.hivemq.client.mqtt.datatypes.MqttClientIdentifier;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The nested configs write straight into this builder; their apply methods return it.
 *
 * @param <B> the concrete builder, returned by every setter.
 */
public abstract class MqttClientBuilderBase<B extends MqttClientBuilderBase<B>> {

    @NotNull String host = "localhost";
    int port = -1;
    @NotNull String identifier = "";
    boolean automaticReconnect;
    boolean tls;
    @Nullable HostnameVerifier hostnameVerifier;
    @Nullable TrustManagerFactory trustManagerFactory;
    @Nullable KeyManagerFactory keyManagerFactory;
    @Nullable Collection<String> cipherSuites;
    @Nullable Collection<String> protocols;
    /** Null: plain MQTT over TCP, otherwise MQTT over WebSocket with this path. */
    @Nullable String webSocketPath;
    @Nullable String username;
    byte @Nullable [] password;
    final @NotNull List<MqttClientConnectedListener> connectedListeners = new ArrayList<>();
    final @NotNull List<MqttClientDisconnectedListener> disconnectedListeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private @NotNull B self() {
        return (B) this;
    }

    /** Reconnect after failed attempts and lost connections (disconnected listeners may change that). */
    public @NotNull B automaticReconnectWithDefaultConfig() {
        automaticReconnect = true;
        return self();
    }

    public @NotNull B serverHost(final @NotNull String host) {
        this.host = Objects.requireNonNull(host, "Server host");
        return self();
    }

    public @NotNull B serverPort(final int port) {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("Server port must be between 0 and 65535, but was " + port + ".");
        }
        this.port = port;
        return self();
    }

    public @NotNull B identifier(final @NotNull String identifier) {
        this.identifier = MqttClientIdentifier.of(identifier).toString();
        return self();
    }

    public @NotNull SslConfig sslConfig() {
        return new SslConfig();
    }

    public @NotNull WebSocketConfig webSocketConfig() {
        return new WebSocketConfig();
    }

    public @NotNull SimpleAuth simpleAuth() {
        return new SimpleAuth();
    }

    public @NotNull B addConnectedListener(final @NotNull MqttClientConnectedListener listener) {
        connectedListeners.add(Objects.requireNonNull(listener, "Connected listener"));
        return self();
    }

    public @NotNull B addDisconnectedListener(final @NotNull MqttClientDisconnectedListener listener) {
        disconnectedListeners.add(Objects.requireNonNull(listener, "Disconnected listener"));
        return self();
    }

    /** TLS settings; a null factory or collection means the JDK's default. */
    public class SslConfig {

        /** Decides instead of the default HTTPS hostname check. */
        public @NotNull SslConfig hostnameVerifier(final @Nullable HostnameVerifier verifier) {
            hostnameVerifier = verifier;
            return this;
        }

        public @NotNull SslConfig trustManagerFactory(final @Nullable TrustManagerFactory factory) {
            trustManagerFactory = factory;
            return this;
        }

        public @NotNull SslConfig keyManagerFactory(final @Nullable KeyManagerFactory factory) {
            keyManagerFactory = factory;
            return this;
        }

        public @NotNull SslConfig cipherSuites(final @Nullable Collection<String> suites) {
            cipherSuites = suites == null ? null : List.copyOf(suites);
            return this;
        }

        public @NotNull SslConfig protocols(final @Nullable Collection<String> list) {
            protocols = list == null ? null : List.copyOf(list);
            return this;
        }

        public @NotNull B applySslConfig() {
            tls = true;
            return self();
        }
    }

    public class WebSocketConfig {

        /** "mqtt" and "/mqtt" both give the request path "/mqtt". */
        public @NotNull WebSocketConfig serverPath(final @Nullable String serverPath) {
            // Writes the builder field at once, so the client uses WebSocket even if
            // applyWebSocketConfig is never called, and a null path gives the root path; in the
            // HiveMQ client these settings take effect only on applyWebSocketConfig.
            webSocketPath = serverPath == null ? "" : serverPath;
            return this;
        }

        public @NotNull B applyWebSocketConfig() {
            if (webSocketPath == null) {
                webSocketPath = "";
            }
            return self();
        }
    }

    public class SimpleAuth {

        public @NotNull SimpleAuth username(final @Nullable String name) {
            username = name;
            return this;
        }

        public @NotNull SimpleAuth password(final byte @Nullable [] secret) {
            password = secret == null ? null : secret.clone();
            return this;
        }

        /**
         * Checks nothing in this stub, unlike the HiveMQ client, which throws when neither a
         * username nor a password was given; the setters above have already written their values
         * into the builder.
         */
        public @NotNull B applySimpleAuth() {
            return self();
        }
    }
}
