// Stand-in for the MQTT client API the bridge calls: the asynchronous MQTT 5 client (connect, publish, subscribe, unsubscribe, disconnect); works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5;

import com.hivemq.client.mqtt.MqttClientConfig;
import com.hivemq.client.mqtt.PahoClientBase;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.client.mqtt.exceptions.MqttClientStateException;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5ConnAckException;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5SubAckException;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5Disconnect;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishResult;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAckReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.unsubscribe.unsuback.Mqtt5UnsubAck;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttActionListener;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Futures complete, and callbacks and listeners run, on the client's event thread: they must not block. Subscriptions
 * are remembered: made before connect they are sent once connected, and they are sent again after a reconnect
 * without session (or with one, if a listener asked so). Each subscription gets a subscription identifier, so a
 * message reaches the callback of the subscription it was delivered for.
 */
public class Mqtt5AsyncClient extends PahoClientBase<MqttAsyncClient, Mqtt5Connect, Mqtt5ConnAck> {

    private final class Subscription {
        final @NotNull MqttTopicFilter filter;
        final boolean retainAsPublished;
        final boolean manualAcknowledgement;
        final @NotNull Consumer<Mqtt5Publish> callback;
        final int id = subscriptionIds.incrementAndGet();
        final @NotNull CompletableFuture<Mqtt5SubAck> future = new CompletableFuture<>();

        Subscription(final @NotNull MqttTopicFilter filter, final boolean retainAsPublished, final boolean manualAcknowledgement,
                     final @NotNull Consumer<Mqtt5Publish> callback) {
            this.filter = filter;
            this.retainAsPublished = retainAsPublished;
            this.manualAcknowledgement = manualAcknowledgement;
            this.callback = callback;
        }
    }

    private interface PahoCall {
        IMqttToken run(@NotNull MqttActionListener listener) throws MqttException;
    }

    /** Paho logs every QoS 2 PUBCOMP at INFO: quieter unless configured otherwise. */
    private static final java.util.logging.Logger PAHO_LOG = java.util.logging.Logger.getLogger("org.eclipse.paho.mqttv5.client.internal");

    static {
        if (PAHO_LOG.getLevel() == null) {
            PAHO_LOG.setLevel(java.util.logging.Level.WARNING);
        }
    }

    private final @NotNull AtomicInteger subscriptionIds = new AtomicInteger();
    /** Event thread only. */
    private final @NotNull List<Subscription> subscriptions = new ArrayList<>();
    private volatile boolean subscriptionIdsAvailable;

    Mqtt5AsyncClient(final @NotNull Mqtt5ClientBuilder builder) {
        super(builder);
    }

    /** Completes on the first successful connect; fails once reconnecting stopped (refused: Mqtt5ConnAckException). */
    public @NotNull CompletableFuture<Mqtt5ConnAck> connect(final @NotNull Mqtt5Connect connect) {
        return connectWith(connect);
    }

    /**
     * QoS 0 completes when sent, QoS 1 and 2 when acknowledged; a refusing reason code is the result's error. Waits
     * while (re)connecting; fails with MqttClientStateException once the client is stopped.
     */
    public @NotNull CompletableFuture<Mqtt5PublishResult> publish(final @NotNull Mqtt5Publish publish) {
        return publishWith(publish, publish.getQos().getCode());
    }

    public @NotNull SubscribeBuilder subscribeWith() {
        return new SubscribeBuilder();
    }

    public @NotNull UnsubscribeBuilder unsubscribeWith() {
        return new UnsubscribeBuilder();
    }

    /** Fails with MqttClientStateException when neither connected nor (re)connecting. */
    public @NotNull CompletableFuture<Void> disconnect() {
        return disconnectWith(-1);
    }

    public @NotNull Blocking toBlocking() {
        return new Blocking();
    }

    public @NotNull MqttClientConfig getConfig() {
        return config;
    }

    public class Blocking {
        /** Throws MqttClientStateException when neither connected nor (re)connecting. */
        public void disconnect(final @NotNull Mqtt5Disconnect disconnect) {
            // Only the session expiry of the given DISCONNECT is used, and sendDisconnect always
            // sends reason code 0; HiveMQ sends the message's own reason code, reason string and
            // user properties.
            await(disconnectWith(disconnect.getSessionExpiryInterval().orElse(-1)));
        }
    }

    /** Subscribes with QoS 2. */
    public class SubscribeBuilder {
        private @Nullable MqttTopicFilter filter;
        private boolean retainAsPublished;
        private boolean manualAcknowledgement;
        private @NotNull Consumer<Mqtt5Publish> callback = p -> {};

        public @NotNull SubscribeBuilder topicFilter(final @NotNull MqttTopicFilter topicFilter) {
            filter = topicFilter;
            return this;
        }

        public @NotNull SubscribeBuilder retainAsPublished(final boolean retainAsPublished) {
            this.retainAsPublished = retainAsPublished;
            return this;
        }

        /** Runs on the client's event thread. */
        public @NotNull SubscribeBuilder callback(final @NotNull Consumer<Mqtt5Publish> callback) {
            this.callback = Objects.requireNonNull(callback, "Callback");
            return this;
        }

        /** QoS 1 and 2 messages are then acknowledged only by {@link Mqtt5Publish#acknowledge()}. */
        public @NotNull SubscribeBuilder manualAcknowledgement(final boolean manualAcknowledgement) {
            this.manualAcknowledgement = manualAcknowledgement;
            return this;
        }

        /**
         * Completes with the SUBACK; fails with Mqtt5SubAckException for a refusing reason code, or with
         * MqttClientStateException if the client stops before the subscription was sent.
         */
        public @NotNull CompletableFuture<Mqtt5SubAck> send() {
            final Subscription s = new Subscription(Objects.requireNonNull(filter, "Topic filter"), retainAsPublished, manualAcknowledgement, callback);
            loop.execute(() -> {
                subscriptions.add(s);
                final MqttAsyncClient p = connectedPaho();
                if (p != null) {
                    subscribe(p, s);
                }
            });
            return s.future;
        }
    }

    public class UnsubscribeBuilder {
        private @Nullable MqttTopicFilter filter;

        public @NotNull UnsubscribeBuilder topicFilter(final @NotNull MqttTopicFilter topicFilter) {
            filter = topicFilter;
            return this;
        }

        /** Forgets the subscription; sends UNSUBSCRIBE if connected, else fails with MqttClientStateException. */
        public @NotNull CompletableFuture<Mqtt5UnsubAck> send() {
            final String text = Objects.requireNonNull(filter, "Topic filter").toString();
            final CompletableFuture<Mqtt5UnsubAck> f = new CompletableFuture<>();
            loop.execute(() -> {
                for (final Subscription s : List.copyOf(subscriptions)) {
                    if (s.filter.toString().equals(text)) {
                        subscriptions.remove(s);
                        s.future.completeExceptionally(new MqttClientStateException("Unsubscribed before the SUBACK."));
                    }
                }
                final MqttAsyncClient p = connectedPaho();
                if (p == null) {
                    f.completeExceptionally(new MqttClientStateException("MQTT client is not connected."));
                } else {
                    call(l -> p.unsubscribe(new String[] {text}, null, l, new MqttProperties())).whenCompleteAsync((t, e) -> {
                        if (e == null) {
                            // The UNSUBACK's reason codes are not read from the token, while
                            // HiveMQ's Mqtt5UnsubAck lists one reason code per topic filter.
                            f.complete(new Mqtt5UnsubAck());
                        } else {
                            f.completeExceptionally(unwrap(e));
                        }
                    }, loop);
                }
            });
            return f;
        }
    }

    private void subscribe(final @NotNull MqttAsyncClient p, final @NotNull Subscription s) {
        final MqttSubscription subscription = new MqttSubscription(s.filter.toString(), 2);
        subscription.setRetainAsPublished(s.retainAsPublished);
        final MqttProperties properties = new MqttProperties();
        if (subscriptionIdsAvailable) {
            properties.setSubscriptionIdentifier(s.id);
        }
        call(l -> p.subscribe(new MqttSubscription[] {subscription}, null, l, properties)).whenCompleteAsync((t, e) -> {
            final int code = e == null ? (t.getReasonCodes() == null || t.getReasonCodes().length == 0 ? 0 : t.getReasonCodes()[0]) : brokerCode(e);
            if (code < 0 && (p != connectedPaho() || !p.isConnected())) {
                return; // connection gone: sent again on the next connection, or failed when the client stops
            }
            if (code >= 0 && code < 0x80) {
                s.future.complete(new Mqtt5SubAck(List.of(Mqtt5SubAckReasonCode.fromCode(code))));
                return;
            }
            subscriptions.remove(s);
            s.future.completeExceptionally(code < 0 ? unwrap(e) : new Mqtt5SubAckException(new Mqtt5SubAck(List.of(Mqtt5SubAckReasonCode.fromCode(code)))));
        }, loop);
    }

    @Override
    protected void onConnected(final @NotNull MqttAsyncClient paho, final boolean sessionPresent, final boolean resubscribe) {
        for (final Subscription s : List.copyOf(subscriptions)) {
            if (!s.future.isDone() || !sessionPresent || resubscribe) {
                subscribe(paho, s);
            }
        }
    }

    @Override
    protected void onStopped() {
        subscriptions.removeIf(s -> s.future.completeExceptionally(new MqttClientStateException("MQTT client stopped before the subscription was sent.")));
    }

    /** On a Paho thread: builds the message and hands it to the callbacks of its subscriptions on the event thread. */
    private void arrived(final @NotNull MqttAsyncClient p, final @NotNull String topic, final @NotNull MqttMessage m) {
        final int id = m.getId();
        final int qos = m.getQos();
        final MqttProperties pr = m.getProperties() == null ? new MqttProperties() : m.getProperties();
        final Mqtt5PublishBuilder.Complete b = Mqtt5Publish.builder().topic(MqttTopic.of(topic))
                .payload(m.getPayload() == null || m.getPayload().length == 0 ? null : ByteBuffer.wrap(m.getPayload()))
                .qos(MqttQos.values()[qos])
                .retain(m.isRetained())
                .contentType(pr.getContentType())
                .correlationData(pr.getCorrelationData() == null ? null : ByteBuffer.wrap(pr.getCorrelationData()))
                .responseTopic(pr.getResponseTopic())
                .payloadFormatIndicator(pr.getPayloadFormat() ? Mqtt5PayloadFormatIndicator.UTF_8 : null)
                .userProperties(Mqtt5UserProperties.of(pr.getUserProperties().stream().map(u -> Mqtt5UserProperty.of(u.getKey(), u.getValue())).toList()));
        if (pr.getMessageExpiryInterval() != null) {
            b.messageExpiryInterval(pr.getMessageExpiryInterval());
        }
        // QoS 2: Paho sends PUBREC on receipt and PUBCOMP on PUBREL itself (its manual ack would send a second PUBCOMP)
        final Mqtt5Publish publish = new Mqtt5Publish(b, qos != 1 ? null : () -> {
            try {
                p.messageArrivedComplete(id, qos);
            } catch (final Exception ignored) {
                // the connection is gone: the broker sends the message again
            }
        });
        final List<Integer> ids = pr.getSubscriptionIdentifiers() == null ? List.of() : pr.getSubscriptionIdentifiers();
        loop.execute(() -> {
            boolean delivered = false;
            boolean manual = false;
            for (final Subscription s : List.copyOf(subscriptions)) {
                // without subscription identifiers: the first subscription whose filter matches
                if (ids.isEmpty() ? !delivered && s.filter.matches(publish.getTopic()) : ids.contains(s.id)) {
                    delivered = true;
                    manual |= s.manualAcknowledgement;
                    try {
                        s.callback.accept(publish);
                    } catch (final Throwable ignored) {
                    }
                }
            }
            if (!manual) {
                publish.acknowledge();
            }
        });
    }

    @Override
    protected @NotNull CompletableFuture<Opened<MqttAsyncClient, Mqtt5ConnAck>> open(final @NotNull Mqtt5Connect c, final @NotNull Link link) throws Exception {
        final MqttAsyncClient p = new MqttAsyncClient(link.uri(), link.clientId(), new MemoryPersistence());
        p.setManualAcks(true);
        p.setCallback(new MqttCallback() {
            public void disconnected(final MqttDisconnectResponse r) {
                lost(p, r.getException() != null ? r.getException() : new IllegalStateException("Server sent DISCONNECT with reason code 0x"
                        + Integer.toHexString(r.getReturnCode()) + (r.getReasonString() == null ? "" : ": " + r.getReasonString())));
            }

            public void mqttErrorOccurred(final MqttException e) {}

            public void messageArrived(final String topic, final MqttMessage message) {
                arrived(p, topic, message);
            }

            public void deliveryComplete(final IMqttToken token) {}

            public void connectComplete(final boolean reconnect, final String serverURI) {}

            public void authPacketArrived(final int reasonCode, final MqttProperties properties) {}
        });
        final MqttConnectionOptions o = new MqttConnectionOptions();
        o.setCleanStart(c.isCleanStart());
        o.setKeepAliveInterval(c.getKeepAlive());
        o.setSessionExpiryInterval(c.getSessionExpiryInterval() == 0 ? null : c.getSessionExpiryInterval());
        o.setUserProperties(c.getUserProperties().asList().stream().map(u -> new UserProperty(u.getName().toString(), u.getValue().toString())).toList());
        o.setAutomaticReconnect(false);
        o.setConnectionTimeout(10);
        o.setUserName(link.username());
        o.setPassword(link.password());
        if (link.socketFactory() != null) {
            o.setSocketFactory(link.socketFactory());
            o.setHttpsHostnameVerificationEnabled(link.hostnameVerifier() == null);
            o.setSSLHostnameVerifier(link.hostnameVerifier());
        }
        return call(l -> p.connect(o, null, l)).handle((t, e) -> {
            if (e != null) {
                close(p);
                final int code = brokerCode(e);
                final Mqtt5ConnAckReasonCode reason = Mqtt5ConnAckReasonCode.fromCode(code);
                throw new CompletionException(code < 0 ? cause(e)
                        : new Mqtt5ConnAckException(new Mqtt5ConnAck(reason == null ? Mqtt5ConnAckReasonCode.UNSPECIFIED_ERROR : reason)));
            }
            final MqttProperties pr = t.getResponseProperties() == null ? new MqttProperties() : t.getResponseProperties();
            subscriptionIdsAvailable = pr.isSubscriptionIdentifiersAvailable();
            final int receiveMaximum = pr.getReceiveMaximum() == null ? 65535 : pr.getReceiveMaximum();
            final int sendMaximum = c.getRestrictions().getSendMaximum();
            return new Opened<>(p, new Mqtt5ConnAck(Mqtt5ConnAckReasonCode.SUCCESS), t.getSessionPresent(),
                    sendMaximum > 0 ? Math.min(sendMaximum, receiveMaximum) : receiveMaximum);
        });
    }

    @Override
    protected @NotNull CompletableFuture<?> send(final @NotNull MqttAsyncClient p, final @NotNull Object message) {
        final Mqtt5Publish publish = (Mqtt5Publish) message;
        final MqttProperties pr = new MqttProperties();
        pr.setUserProperties(publish.getUserProperties().asList().stream().map(u -> new UserProperty(u.getName().toString(), u.getValue().toString())).toList());
        publish.getContentType().ifPresent(t -> pr.setContentType(t.toString()));
        publish.getCorrelationData().ifPresent(d -> {
            final byte[] bytes = new byte[d.remaining()];
            d.get(bytes);
            pr.setCorrelationData(bytes);
        });
        publish.getResponseTopic().ifPresent(t -> pr.setResponseTopic(t.toString()));
        publish.getPayloadFormatIndicator().ifPresent(f -> pr.setPayloadFormat(f == Mqtt5PayloadFormatIndicator.UTF_8));
        publish.getMessageExpiryInterval().ifPresent(pr::setMessageExpiryInterval);
        final MqttMessage m = new MqttMessage(publish.getPayloadAsBytes(), publish.getQos().getCode(), publish.isRetain(), pr);
        return call(l -> p.publish(publish.getTopic().toString(), m, null, l)).handle((t, e) -> {
            final int code = e == null ? (t.getReasonCodes() == null || t.getReasonCodes().length == 0 ? 0 : t.getReasonCodes()[0]) : brokerCode(e);
            if (e != null && (code < 0 || publish.getQos() != MqttQos.EXACTLY_ONCE)) {
                throw new CompletionException(unwrap(e));
            }
            return new Mqtt5PublishResult(code < 0x80 ? null
                    : new RuntimeException("Publish to " + publish.getTopic() + " failed: the broker answered with reason code 0x" + Integer.toHexString(code) + "."));
        });
    }

    @Override
    protected @NotNull CompletableFuture<?> sendDisconnect(final @NotNull MqttAsyncClient p, final long sessionExpiry) {
        final MqttProperties pr = new MqttProperties();
        if (sessionExpiry >= 0) {
            pr.setSessionExpiryInterval(sessionExpiry);
        }
        return call(l -> p.disconnect(0, null, l, 0, pr));
    }

    @Override
    protected void close(final @NotNull MqttAsyncClient p) {
        CompletableFuture.runAsync(() -> {
            try {
                if (p.isConnected()) {
                    p.disconnectForcibly(0, 1000, true);
                }
            } catch (final Exception ignored) {
            }
            try {
                p.close(true);
            } catch (final Exception ignored) {
            }
        });
    }

    @Override
    protected boolean isConnected(final @NotNull MqttAsyncClient p) {
        return p.isConnected();
    }

    @Override
    protected boolean isRefusal(final @NotNull Throwable cause) {
        return brokerCode(cause) >= 0;
    }

    /** Paho's wrapper (reason code 0) gives way to the exception it wraps (TLS, I/O). */
    private static @NotNull Throwable cause(final @NotNull Throwable e) {
        return unwrap(e) instanceof MqttException m && m.getReasonCode() == 0 && m.getCause() != null ? m.getCause() : unwrap(e);
    }

    /** The MQTT reason code (0x80 to 0xFF) a Paho exception carries, or -1. */
    private static int brokerCode(final @NotNull Throwable e) {
        return unwrap(e) instanceof MqttException m && m.getReasonCode() >= 0x80 && m.getReasonCode() <= 0xFF ? m.getReasonCode() : -1;
    }

    private static @NotNull CompletableFuture<IMqttToken> call(final @NotNull PahoCall call) {
        final CompletableFuture<IMqttToken> f = new CompletableFuture<>();
        try {
            call.run(new MqttActionListener() {
                public void onSuccess(final IMqttToken token) {
                    f.complete(token);
                }

                public void onFailure(final IMqttToken token, final Throwable e) {
                    f.completeExceptionally(e != null ? e : new IllegalStateException("MQTT operation failed."));
                }
            });
        } catch (final Throwable e) {
            f.completeExceptionally(e);
        }
        return f;
    }
}
