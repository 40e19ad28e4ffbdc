// Stand-in for the MQTT client API the bridge calls: the engine shared by the MQTT 5 and 3.1.1 async clients (connect, automatic reconnect, listeners, publish queue, send maximum); works over Eclipse Paho.
package com.hivemq.client.mqtt;

import com.hivemq.client.mqtt.exceptions.MqttClientStateException;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttClientReconnector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All state is kept on one event thread per client ({@link #loop}, a daemon thread that ends when idle): user calls,
 * Paho's callbacks and the listener calls all run there, one after the other. Every connection attempt uses a new
 * Paho client with in-memory persistence and Paho's own reconnect off, so reconnecting, queueing and resending are
 * done here: publishes wait while (re)connecting, QoS 1 and 2 publishes in flight on a lost connection are sent
 * again on the next one, and at most the send limit of QoS 1 and 2 publishes await their acknowledgement.
 *
 * @param <P> the Paho client type
 * @param <C> the CONNECT message type
 * @param <A> the CONNACK type
 */
public abstract class PahoClientBase<P, C, A> {

    /** The connection settings of one attempt. */
    protected record Link(@NotNull String uri, @NotNull String clientId, @Nullable SSLSocketFactory socketFactory,
                          @Nullable HostnameVerifier hostnameVerifier, @Nullable String username, byte @Nullable [] password) {}

    /** The outcome of a successful CONNECT. */
    public record Opened<P, A>(@NotNull P paho, @NotNull A connAck, boolean sessionPresent, int sendLimit) {}

    private static final class Out {
        final @NotNull Object message;
        final int qos;
        final @NotNull CompletableFuture<Object> future;
        long seq;
        /** The Paho client it was handed to and not yet answered by. */
        @Nullable Object via;

        Out(final @NotNull Object message, final int qos, final @NotNull CompletableFuture<Object> future) {
            this.message = message;
            this.qos = qos;
            this.future = future;
        }
    }

    private record Disconnected(@NotNull MqttClientConfig getClientConfig, @NotNull Throwable getCause,
                                @NotNull MqttClientReconnector getReconnector) implements MqttClientDisconnectedContext {}

    private static final class Reconnector implements MqttClientReconnector {
        private final int attempts;
        boolean reconnect;
        boolean resubscribe;
        long delayMillis;

        Reconnector(final int attempts, final boolean reconnect) {
            this.attempts = attempts;
            this.reconnect = reconnect;
            delayMillis = Math.min(120_000L, 1000L << Math.min(attempts, 7));
        }

        public int getAttempts() {
            return attempts;
        }

        public @NotNull MqttClientReconnector reconnect(final boolean reconnect) {
            this.reconnect = reconnect;
            return this;
        }

        public boolean isReconnect() {
            return reconnect;
        }

        public @NotNull MqttClientReconnector resubscribeIfSessionPresent(final boolean resubscribe) {
            this.resubscribe = resubscribe;
            return this;
        }

        public @NotNull MqttClientReconnector delay(final long delay, final @NotNull TimeUnit timeUnit) {
            delayMillis = timeUnit.toMillis(delay);
            return this;
        }
    }

    private static final ThreadLocal<PahoClientBase<?, ?, ?>> ON_LOOP = new ThreadLocal<>();

    protected final @NotNull MqttClientConfig config;
    protected final @NotNull ScheduledThreadPoolExecutor loop;
    private final @NotNull String uri;
    private final boolean automaticReconnect;
    private final boolean tls;
    private final @Nullable HostnameVerifier hostnameVerifier;
    private final @Nullable TrustManagerFactory trustManagerFactory;
    private final @Nullable KeyManagerFactory keyManagerFactory;
    private final String @Nullable [] cipherSuites;
    private final String @Nullable [] protocols;
    private final @Nullable String username;
    private final byte @Nullable [] password;
    private final @NotNull List<MqttClientConnectedListener> connectedListeners;
    private final @NotNull List<MqttClientDisconnectedListener> disconnectedListeners;

    private volatile @NotNull MqttClientState state = MqttClientState.DISCONNECTED;
    private @Nullable P paho;
    private @Nullable C connect;
    private @Nullable CompletableFuture<A> connectFuture;
    private @Nullable ScheduledFuture<?> reconnectTask;
    /** Raised by every attempt and stop, so late results of older attempts are recognised. */
    private int generation;
    private int attempts;
    private int sendLimit;
    private long nextSeq;
    private boolean resubscribe;
    private final @NotNull PriorityQueue<Out> outbox = new PriorityQueue<>(Comparator.comparingLong(o -> o.seq));
    private final @NotNull Set<Out> inflight = new HashSet<>();

    protected PahoClientBase(final @NotNull MqttClientBuilderBase<?> b) {
        final boolean ws = b.webSocketPath != null;
        final int port = b.port > 0 ? b.port : b.tls ? (ws ? 443 : 8883) : (ws ? 80 : 1883);
        config = new MqttClientConfig(b.host, port, b.identifier);
        uri = (b.tls ? (ws ? "wss" : "ssl") : (ws ? "ws" : "tcp")) + "://" + (b.host.contains(":") ? "[" + b.host + "]" : b.host) + ":" + port
                + (ws && !b.webSocketPath.isEmpty() ? (b.webSocketPath.startsWith("/") ? "" : "/") + b.webSocketPath : "");
        automaticReconnect = b.automaticReconnect;
        tls = b.tls;
        hostnameVerifier = b.hostnameVerifier;
        trustManagerFactory = b.trustManagerFactory;
        keyManagerFactory = b.keyManagerFactory;
        cipherSuites = array(b.cipherSuites);
        protocols = array(b.protocols);
        username = b.username;
        password = b.password;
        connectedListeners = List.copyOf(b.connectedListeners);
        disconnectedListeners = List.copyOf(b.disconnectedListeners);
        loop = new ScheduledThreadPoolExecutor(1, r -> {
            final Thread t = new Thread(() -> {
                ON_LOOP.set(this);
                r.run();
            }, "mqtt-client-" + b.identifier);
            t.setDaemon(true);
            return t;
        });
        loop.setKeepAliveTime(10, TimeUnit.SECONDS);
        loop.allowCoreThreadTimeOut(true);
        loop.setRemoveOnCancelPolicy(true);
    }

    private static String @Nullable [] array(final @Nullable Collection<String> c) {
        return c == null || c.isEmpty() ? null : c.toArray(new String[0]);
    }

    /** Creates a Paho client for the link, sends CONNECT and reports the CONNACK or the (mapped) failure. */
    protected abstract @NotNull CompletableFuture<Opened<P, A>> open(@NotNull C connect, @NotNull Link link) throws Exception;

    /** Hands a publish to Paho; completes with the result the user gets, or fails with Paho's exception. */
    protected abstract @NotNull CompletableFuture<?> send(@NotNull P paho, @NotNull Object publish);

    /** Sends DISCONNECT (sessionExpiry -1: none given). */
    protected abstract @NotNull CompletableFuture<?> sendDisconnect(@NotNull P paho, long sessionExpiry);

    /** Closes a Paho client without waiting, ignoring errors. */
    protected abstract void close(@NotNull P paho);

    protected abstract boolean isConnected(@NotNull P paho);

    /** Whether a lost connection's cause is a reason code a broker refused an in-flight QoS 2 publish with. */
    protected abstract boolean isRefusal(@NotNull Throwable cause);

    /** Runs on the event thread after every successful connect. */
    protected void onConnected(final @NotNull P paho, final boolean sessionPresent, final boolean resubscribe) {}

    /** Runs on the event thread when the client stops: disconnected by the user or reconnecting ended. */
    protected void onStopped() {}

    public @NotNull MqttClientState getState() {
        return state;
    }

    /** The Paho client while connected, else null; event thread only. */
    protected final @Nullable P connectedPaho() {
        return state == MqttClientState.CONNECTED ? paho : null;
    }

    protected final @NotNull CompletableFuture<A> connectWith(final @NotNull C connect) {
        final CompletableFuture<A> f = new CompletableFuture<>();
        loop.execute(() -> {
            if (state != MqttClientState.DISCONNECTED) {
                f.completeExceptionally(new MqttClientStateException("MQTT client is already connected or connecting."));
                return;
            }
            this.connect = connect;
            connectFuture = f;
            attempts = 0;
            resubscribe = false;
            attempt();
        });
        return f;
    }

    private void attempt() {
        // Every attempt, including automatic reconnects, sets the state to CONNECTING in this
        // stub. HiveMQ's client reports a reconnect attempt as CONNECTING_RECONNECT, and its
        // isConnectedOrReconnect is false for a first CONNECTING. Code that reads getState() while
        // a reconnect is under way therefore sees other values here than with the library.
        state = MqttClientState.CONNECTING;
        final int gen = ++generation;
        CompletableFuture<Opened<P, A>> opened;
        try {
            SSLSocketFactory socketFactory = null;
            if (tls) {
                final SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(),
                        trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);
                socketFactory = new TlsSocketFactory(context.getSocketFactory(), cipherSuites, protocols);
            }
            opened = open(connect, new Link(uri, config.identifier, socketFactory, hostnameVerifier, username, password));
        } catch (final Throwable e) {
            opened = CompletableFuture.failedFuture(e);
        }
        opened.whenCompleteAsync((o, e) -> {
            if (gen != generation) {
                if (o != null) {
                    close(o.paho());
                }
            } else if (o == null) {
                disconnected(unwrap(e), false);
            } else {
                paho = o.paho();
                sendLimit = Math.max(1, o.sendLimit());
                attempts = 0;
                state = MqttClientState.CONNECTED;
                for (final MqttClientConnectedListener l : connectedListeners) {
                    try {
                        l.onConnected(() -> config);
                    } catch (final Throwable ignored) {
                    }
                }
                connectFuture.complete(o.connAck());
                onConnected(o.paho(), o.sessionPresent(), resubscribe);
                drain();
            }
        }, loop);
    }

    /** Reports that Paho lost the connection (from any thread). */
    protected final void lost(final @NotNull P p, final @NotNull Throwable cause) {
        loop.execute(() -> lostNow(p, cause));
    }

    private void lostNow(final @NotNull P p, final @NotNull Throwable cause) {
        if (p != paho || state != MqttClientState.CONNECTED) {
            return;
        }
        paho = null;
        close(p);
        final boolean refusal = isRefusal(cause);
        for (final Out o : inflight) {
            // a QoS 2 publish refused by the broker makes Paho drop the connection; its token reports the refusal
            if (!(refusal && o.qos == 2)) {
                o.via = null;
                outbox.add(o);
            }
        }
        inflight.clear();
        disconnected(cause, false);
    }

    /** Calls the disconnected listeners, then schedules the next attempt or stops. */
    private void disconnected(final @NotNull Throwable cause, final boolean byUser) {
        final Reconnector r = new Reconnector(attempts, !byUser && automaticReconnect);
        state = r.reconnect ? MqttClientState.DISCONNECTED_RECONNECT : MqttClientState.DISCONNECTED;
        final Disconnected context = new Disconnected(config, cause, r);
        for (final MqttClientDisconnectedListener l : disconnectedListeners) {
            try {
                l.onDisconnected(context);
            } catch (final Throwable ignored) {
            }
        }
        attempts++;
        if (r.reconnect) {
            state = MqttClientState.DISCONNECTED_RECONNECT;
            resubscribe = r.resubscribe;
            final int gen = generation;
            reconnectTask = loop.schedule(() -> {
                if (gen == generation) {
                    attempt();
                }
            }, r.delayMillis, TimeUnit.MILLISECONDS);
        } else {
            state = MqttClientState.DISCONNECTED;
            generation++;
            if (connectFuture != null) {
                connectFuture.completeExceptionally(cause);
            }
            final MqttClientStateException e = new MqttClientStateException("MQTT client is disconnected.");
            outbox.forEach(o -> o.future.completeExceptionally(e));
            outbox.clear();
            onStopped();
        }
    }

    @SuppressWarnings("unchecked")
    protected final <R> @NotNull CompletableFuture<R> publishWith(final @NotNull Object message, final int qos) {
        final CompletableFuture<R> f = new CompletableFuture<>();
        final Out o = new Out(message, qos, (CompletableFuture<Object>) f);
        loop.execute(() -> {
            if (state == MqttClientState.DISCONNECTED) {
                f.completeExceptionally(new MqttClientStateException("MQTT client is not connected."));
            } else {
                o.seq = nextSeq++;
                outbox.add(o);
                drain();
            }
        });
        return f;
    }

    private void drain() {
        while (state == MqttClientState.CONNECTED && !outbox.isEmpty() && (outbox.peek().qos == 0 || inflight.size() < sendLimit)) {
            final Out o = outbox.poll();
            final P p = paho;
            o.via = p;
            if (o.qos > 0) {
                inflight.add(o);
            }
            CompletableFuture<?> result;
            try {
                result = send(p, o.message);
            } catch (final Throwable e) {
                result = CompletableFuture.failedFuture(e);
            }
            result.whenCompleteAsync((r, e) -> sent(o, p, r, e), loop);
        }
    }

    private void sent(final @NotNull Out o, final @NotNull P p, final @Nullable Object result, final @Nullable Throwable e) {
        if (o.via != p) {
            return; // queued again after the connection was lost
        }
        o.via = null;
        inflight.remove(o);
        if (e == null) {
            o.future.complete(result);
        } else if (p == paho && isConnected(p)) {
            o.future.completeExceptionally(unwrap(e));
        } else if (state == MqttClientState.DISCONNECTED) {
            o.future.completeExceptionally(new MqttClientStateException("MQTT client is disconnected."));
        } else {
            outbox.add(o);
            lostNow(p, unwrap(e));
        }
        drain();
    }

    protected final @NotNull CompletableFuture<Void> disconnectWith(final long sessionExpiry) {
        final CompletableFuture<Void> f = new CompletableFuture<>();
        loop.execute(() -> {
            if (state == MqttClientState.DISCONNECTED) {
                f.completeExceptionally(new MqttClientStateException("MQTT client is not connected."));
                return;
            }
            generation++;
            state = MqttClientState.DISCONNECTED;
            if (reconnectTask != null) {
                reconnectTask.cancel(false);
            }
            inflight.forEach(o -> o.via = null);
            outbox.addAll(inflight);
            inflight.clear();
            final P p = paho;
            paho = null;
            CompletableFuture<?> sent;
            try {
                sent = p == null ? CompletableFuture.completedFuture(null) : sendDisconnect(p, sessionExpiry);
            } catch (final Throwable e) {
                sent = CompletableFuture.failedFuture(e);
            }
            sent.whenCompleteAsync((v, e) -> {
                if (p != null) {
                    close(p);
                }
                disconnected(new MqttClientStateException("MQTT client was disconnected by the user."), true);
                f.complete(null);
            }, loop);
        });
        return f;
    }

    /**
     * Waits for a blocking call and throws its exception. Called from this client's own event thread (a listener or a
     * callback), it cannot wait: the operation then goes on in the background.
     */
    protected final void await(final @NotNull CompletableFuture<?> f) {
        if (ON_LOOP.get() == this && !f.isDone()) {
            return;
        }
        try {
            f.join();
        } catch (final CompletionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : e;
        }
    }

    protected static @NotNull Throwable unwrap(final @NotNull Throwable e) {
        return e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
    }

    /** Applies the configured cipher suites and protocols to every socket. */
    private static final class TlsSocketFactory extends SSLSocketFactory {
        private final @NotNull SSLSocketFactory d;
        private final String @Nullable [] suites;
        private final String @Nullable [] protocols;

        TlsSocketFactory(final @NotNull SSLSocketFactory d, final String @Nullable [] suites, final String @Nullable [] protocols) {
            this.d = d;
            this.suites = suites;
            this.protocols = protocols;
        }

        private @NotNull Socket c(final @NotNull Socket s) {
            if (s instanceof SSLSocket ssl) {
                if (suites != null) {
                    ssl.setEnabledCipherSuites(suites);
                }
                if (protocols != null) {
                    ssl.setEnabledProtocols(protocols);
                }
            }
            return s;
        }

        public String[] getDefaultCipherSuites() {
            return suites != null ? suites.clone() : d.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return d.getSupportedCipherSuites();
        }

        public Socket createSocket() throws IOException {
            return c(d.createSocket());
        }

        public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
            return c(d.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket(final String host, final int port) throws IOException {
            return c(d.createSocket(host, port));
        }

        public Socket createSocket(final String host, final int port, final InetAddress local, final int localPort) throws IOException {
            return c(d.createSocket(host, port, local, localPort));
        }

        public Socket createSocket(final InetAddress host, final int port) throws IOException {
            return c(d.createSocket(host, port));
        }

        public Socket createSocket(final InetAddress host, final int port, final InetAddress local, final int localPort) throws IOException {
            return c(d.createSocket(host, port, local, localPort));
        }
    }
}
