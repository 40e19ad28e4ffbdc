// Stand-in for the MQTT client API the bridge calls: the asynchronous MQTT 3.1.1 client (connect, publish, disconnect); works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt3;

import com.hivemq.client.mqtt.PahoClientBase;
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3Connect;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAckReturnCode;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.jetbrains.annotations.NotNull;

/** Futures complete on the client's event thread: their callbacks must not block. */
public class Mqtt3AsyncClient extends PahoClientBase<MqttAsyncClient, Mqtt3Connect, Mqtt3ConnAck> {

    private interface PahoCall {
        IMqttToken run(@NotNull IMqttActionListener listener) throws MqttException;
    }

    Mqtt3AsyncClient(final @NotNull Mqtt3ClientBuilder builder) {
        super(builder);
    }

    /** Completes on the first successful connect; fails once reconnecting stopped (refused: Mqtt3ConnAckException). */
    public @NotNull CompletableFuture<Mqtt3ConnAck> connect(final @NotNull Mqtt3Connect connect) {
        return connectWith(connect);
    }

    /**
     * QoS 0 completes when sent, QoS 1 and 2 when acknowledged. Waits while (re)connecting; fails with
     * MqttClientStateException once the client is stopped.
     */
    public @NotNull CompletableFuture<Mqtt3Publish> publish(final @NotNull Mqtt3Publish publish) {
        return publishWith(publish, publish.getQos().getCode());
    }

    /** Fails with MqttClientStateException when neither connected nor (re)connecting. */
    public @NotNull CompletableFuture<Void> disconnect() {
        return disconnectWith(-1);
    }

    public @NotNull Blocking toBlocking() {
        return new Blocking();
    }

    public class Blocking {
        /** Throws MqttClientStateException when neither connected nor (re)connecting. */
        public void disconnect() {
            await(disconnectWith(-1));
        }
    }

    @Override
    protected @NotNull CompletableFuture<Opened<MqttAsyncClient, Mqtt3ConnAck>> open(final @NotNull Mqtt3Connect c, final @NotNull Link link) throws Exception {
        final MqttAsyncClient p = new MqttAsyncClient(link.uri(), link.clientId(), new MemoryPersistence());
        p.setCallback(new MqttCallback() {
            public void connectionLost(final Throwable cause) {
                lost(p, cause);
            }

            public void messageArrived(final String topic, final MqttMessage message) {}

            public void deliveryComplete(final IMqttDeliveryToken token) {}
        });
        final MqttConnectOptions o = new MqttConnectOptions();
        o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        o.setCleanSession(c.isCleanSession());
        o.setKeepAliveInterval(c.getKeepAlive());
        o.setMaxInflight(65535); // the send limit is kept by PahoClientBase
        o.setAutomaticReconnect(false);
        o.setConnectionTimeout(10);
        o.setUserName(link.username());
        if (link.password() != null) {
            // The binary password is decoded as UTF-8 text for Paho, so byte sequences that are
            // not valid UTF-8 become replacement characters; HiveMQ sends an MQTT 3.1.1 password
            // as the given bytes.
            o.setPassword(new String(link.password(), StandardCharsets.UTF_8).toCharArray());
        }
        if (link.socketFactory() != null) {
            o.setSocketFactory(link.socketFactory());
            o.setHttpsHostnameVerificationEnabled(link.hostnameVerifier() == null);
            o.setSSLHostnameVerifier(link.hostnameVerifier());
        }
        return call(l -> p.connect(o, null, l)).handle((t, e) -> {
            if (e != null) {
                close(p);
                final Throwable u = unwrap(e);
                // Paho's wrapper (reason code 0) gives way to the exception it wraps (TLS, I/O)
                final Throwable cause = u instanceof MqttException m && m.getReasonCode() == 0 && m.getCause() != null ? m.getCause() : u;
                final Mqtt3ConnAckReturnCode code = cause instanceof MqttException m ? Mqtt3ConnAckReturnCode.fromCode(m.getReasonCode()) : null;
                throw new CompletionException(code == null || code == Mqtt3ConnAckReturnCode.SUCCESS ? cause : new Mqtt3ConnAckException(new Mqtt3ConnAck(code)));
            }
            final int sendMaximum = c.getRestrictions().getSendMaximum();
            return new Opened<>(p, new Mqtt3ConnAck(Mqtt3ConnAckReturnCode.SUCCESS), t.getSessionPresent(), sendMaximum > 0 ? sendMaximum : 10);
        });
    }

    @Override
    protected @NotNull CompletableFuture<?> send(final @NotNull MqttAsyncClient p, final @NotNull Object message) {
        final Mqtt3Publish publish = (Mqtt3Publish) message;
        return call(l -> p.publish(publish.getTopic().toString(), publish.getPayloadAsBytes(), publish.getQos().getCode(), publish.isRetain(), null, l))
                .thenApply(t -> publish);
    }

    @Override
    protected @NotNull CompletableFuture<?> sendDisconnect(final @NotNull MqttAsyncClient p, final long sessionExpiry) {
        return call(l -> p.disconnect(0, null, l));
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
        return false;
    }

    private static @NotNull CompletableFuture<IMqttToken> call(final @NotNull PahoCall call) {
        final CompletableFuture<IMqttToken> f = new CompletableFuture<>();
        try {
            call.run(new IMqttActionListener() {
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
