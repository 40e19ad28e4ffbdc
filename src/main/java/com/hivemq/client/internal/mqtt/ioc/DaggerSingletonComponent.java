package com.hivemq.client.internal.mqtt.ioc;

import com.hivemq.client.internal.mqtt.MqttClientConfig;
import com.hivemq.client.internal.mqtt.codec.MqttCodecModule_ProvideMessageDecodersFactory;
import com.hivemq.client.internal.mqtt.codec.MqttCodecModule_ProvideMessageEncodersFactory;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttMessageDecoders;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttPingRespDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.MqttPingRespDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3ClientMessageDecoders;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3ClientMessageDecoders_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3ConnAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3ConnAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubCompDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubCompDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubRecDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubRecDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubRelDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PubRelDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PublishDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3PublishDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3SubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3SubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3UnsubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt3.Mqtt3UnsubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5AuthDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5AuthDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5ClientMessageDecoders;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5ClientMessageDecoders_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5ConnAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5ConnAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5DisconnectDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5DisconnectDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubCompDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubCompDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubRecDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubRecDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubRelDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PubRelDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PublishDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5PublishDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5SubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5SubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5UnsubAckDecoder;
import com.hivemq.client.internal.mqtt.codec.decoder.mqtt5.Mqtt5UnsubAckDecoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttMessageEncoders;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttPingReqEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.MqttPingReqEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3ClientMessageEncoders;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3ClientMessageEncoders_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3ConnectEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3ConnectEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3DisconnectEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3DisconnectEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubAckEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubAckEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubCompEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubCompEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubRecEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubRecEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubRelEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PubRelEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PublishEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3PublishEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3SubscribeEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3SubscribeEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3UnsubscribeEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt3.Mqtt3UnsubscribeEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5AuthEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5AuthEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5ClientMessageEncoders;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5ClientMessageEncoders_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5ConnectEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5ConnectEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5DisconnectEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5DisconnectEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubAckEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubAckEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubCompEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubCompEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubRecEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubRecEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubRelEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PubRelEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PublishEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5PublishEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5SubscribeEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5SubscribeEncoder_Factory;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5UnsubscribeEncoder;
import com.hivemq.client.internal.mqtt.codec.encoder.mqtt5.Mqtt5UnsubscribeEncoder_Factory;
import com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer;
import com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer_Factory;
import com.hivemq.client.internal.mqtt.handler.MqttSession;
import com.hivemq.client.internal.mqtt.handler.MqttSession_Factory;
import com.hivemq.client.internal.mqtt.handler.auth.MqttAuthHandler;
import com.hivemq.client.internal.mqtt.handler.auth.MqttConnectAuthHandler;
import com.hivemq.client.internal.mqtt.handler.auth.MqttConnectAuthHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.auth.MqttDisconnectOnAuthHandler;
import com.hivemq.client.internal.mqtt.handler.auth.MqttDisconnectOnAuthHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckFlow;
import com.hivemq.client.internal.mqtt.handler.connect.MqttConnectHandler;
import com.hivemq.client.internal.mqtt.handler.connect.MqttConnectHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectHandler;
import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.publish.incoming.MqttIncomingPublishFlows;
import com.hivemq.client.internal.mqtt.handler.publish.incoming.MqttIncomingPublishFlows_Factory;
import com.hivemq.client.internal.mqtt.handler.publish.incoming.MqttIncomingQosHandler;
import com.hivemq.client.internal.mqtt.handler.publish.incoming.MqttIncomingQosHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.publish.outgoing.MqttOutgoingQosHandler;
import com.hivemq.client.internal.mqtt.handler.publish.outgoing.MqttOutgoingQosHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.subscribe.MqttSubscriptionHandler;
import com.hivemq.client.internal.mqtt.handler.subscribe.MqttSubscriptionHandler_Factory;
import com.hivemq.client.internal.mqtt.handler.websocket.MqttWebSocketCodec;
import com.hivemq.client.internal.mqtt.handler.websocket.MqttWebSocketCodec_Factory;
import com.hivemq.client.internal.mqtt.handler.websocket.MqttWebSocketInitializer;
import com.hivemq.client.internal.mqtt.handler.websocket.MqttWebSocketInitializer_Factory;
import com.hivemq.client.internal.mqtt.message.connect.MqttConnect;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import io.netty.bootstrap.Bootstrap;

import javax.inject.Provider;

/**
 * Root of three nested lifetimes: this object holds the codecs shared by every client, each
 * ClientComponentImpl holds one client's state, and each ConnectionComponentImpl holds one
 * connection's pipeline pieces. Inner classes reach outer providers directly, so whatever is
 * cached here is shared by all clients built from this instance.
 */
public final class DaggerSingletonComponent implements SingletonComponent {
    private Provider<Mqtt5PublishEncoder> mqtt5PublishEncoderProvider;

    private Provider<Mqtt5ConnectEncoder> mqtt5ConnectEncoderProvider;

    private Provider<Mqtt5PubAckEncoder> mqtt5PubAckEncoderProvider;

    private Provider<Mqtt5PubRecEncoder> mqtt5PubRecEncoderProvider;

    private Provider<Mqtt5PubRelEncoder> mqtt5PubRelEncoderProvider;

    private Provider<Mqtt5PubCompEncoder> mqtt5PubCompEncoderProvider;

    private Provider<Mqtt5SubscribeEncoder> mqtt5SubscribeEncoderProvider;

    private Provider<Mqtt5UnsubscribeEncoder> mqtt5UnsubscribeEncoderProvider;

    private Provider<MqttPingReqEncoder> mqttPingReqEncoderProvider;

    private Provider<Mqtt5DisconnectEncoder> mqtt5DisconnectEncoderProvider;

    private Provider<Mqtt5AuthEncoder> mqtt5AuthEncoderProvider;

    private Provider<Mqtt5ClientMessageEncoders> mqtt5ClientMessageEncodersProvider;

    private Provider<Mqtt3ConnectEncoder> mqtt3ConnectEncoderProvider;

    private Provider<Mqtt3PublishEncoder> mqtt3PublishEncoderProvider;

    private Provider<Mqtt3PubAckEncoder> mqtt3PubAckEncoderProvider;

    private Provider<Mqtt3PubRecEncoder> mqtt3PubRecEncoderProvider;

    private Provider<Mqtt3PubRelEncoder> mqtt3PubRelEncoderProvider;

    private Provider<Mqtt3PubCompEncoder> mqtt3PubCompEncoderProvider;

    private Provider<Mqtt3SubscribeEncoder> mqtt3SubscribeEncoderProvider;

    private Provider<Mqtt3UnsubscribeEncoder> mqtt3UnsubscribeEncoderProvider;

    private Provider<Mqtt3DisconnectEncoder> mqtt3DisconnectEncoderProvider;

    private Provider<Mqtt3ClientMessageEncoders> mqtt3ClientMessageEncodersProvider;

    private Provider<Mqtt5ConnAckDecoder> mqtt5ConnAckDecoderProvider;

    private Provider<Mqtt5PublishDecoder> mqtt5PublishDecoderProvider;

    private Provider<Mqtt5PubAckDecoder> mqtt5PubAckDecoderProvider;

    private Provider<Mqtt5PubRecDecoder> mqtt5PubRecDecoderProvider;

    private Provider<Mqtt5PubRelDecoder> mqtt5PubRelDecoderProvider;

    private Provider<Mqtt5PubCompDecoder> mqtt5PubCompDecoderProvider;

    private Provider<Mqtt5SubAckDecoder> mqtt5SubAckDecoderProvider;

    private Provider<Mqtt5UnsubAckDecoder> mqtt5UnsubAckDecoderProvider;

    private Provider<MqttPingRespDecoder> mqttPingRespDecoderProvider;

    private Provider<Mqtt5DisconnectDecoder> mqtt5DisconnectDecoderProvider;

    private Provider<Mqtt5AuthDecoder> mqtt5AuthDecoderProvider;

    private Provider<Mqtt5ClientMessageDecoders> mqtt5ClientMessageDecodersProvider;

    private Provider<Mqtt3ConnAckDecoder> mqtt3ConnAckDecoderProvider;

    private Provider<Mqtt3PublishDecoder> mqtt3PublishDecoderProvider;

    private Provider<Mqtt3PubAckDecoder> mqtt3PubAckDecoderProvider;

    private Provider<Mqtt3PubRecDecoder> mqtt3PubRecDecoderProvider;

    private Provider<Mqtt3PubRelDecoder> mqtt3PubRelDecoderProvider;

    private Provider<Mqtt3PubCompDecoder> mqtt3PubCompDecoderProvider;

    private Provider<Mqtt3SubAckDecoder> mqtt3SubAckDecoderProvider;

    private Provider<Mqtt3UnsubAckDecoder> mqtt3UnsubAckDecoderProvider;

    private Provider<Mqtt3ClientMessageDecoders> mqtt3ClientMessageDecodersProvider;

    private Provider<MqttDisconnectOnAuthHandler> mqttDisconnectOnAuthHandlerProvider;

    private Provider<MqttWebSocketCodec> mqttWebSocketCodecProvider;

    /**
     * Private so that instances come only from create() or Builder.build(); all providers are
     * wired here before any object is handed out.
     */
    private DaggerSingletonComponent() {
        initialize();
    }

    /**
     * Same as builder().build(), since Builder takes no settings.
     */
    public static SingletonComponent create() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Assignment order matters. A factory keeps the provider reference it is given, so each
     * provider must be assigned before it is passed on. Moving a line below its first use would
     * hand a null provider to the factory. Nothing is built here: objects are created on the first
     * get().
     */
    private void initialize() {
        // DoubleCheck caches the first instance it creates, so one encoder exists per provider
        // field no matter how many clients or connections ask for it, and concurrent first calls
        // still yield a single instance.
        this.mqtt5PublishEncoderProvider = DoubleCheck.provider(Mqtt5PublishEncoder_Factory.create());
        // Needs the publish encoder provider, so this line must stay below the line that assigns
        // it.
        this.mqtt5ConnectEncoderProvider = DoubleCheck.provider(Mqtt5ConnectEncoder_Factory.create(mqtt5PublishEncoderProvider));
        this.mqtt5PubAckEncoderProvider = DoubleCheck.provider(Mqtt5PubAckEncoder_Factory.create());
        this.mqtt5PubRecEncoderProvider = DoubleCheck.provider(Mqtt5PubRecEncoder_Factory.create());
        this.mqtt5PubRelEncoderProvider = DoubleCheck.provider(Mqtt5PubRelEncoder_Factory.create());
        this.mqtt5PubCompEncoderProvider = DoubleCheck.provider(Mqtt5PubCompEncoder_Factory.create());
        this.mqtt5SubscribeEncoderProvider = DoubleCheck.provider(Mqtt5SubscribeEncoder_Factory.create());
        this.mqtt5UnsubscribeEncoderProvider = DoubleCheck.provider(Mqtt5UnsubscribeEncoder_Factory.create());
        this.mqttPingReqEncoderProvider = DoubleCheck.provider(MqttPingReqEncoder_Factory.create());
        this.mqtt5DisconnectEncoderProvider = DoubleCheck.provider(Mqtt5DisconnectEncoder_Factory.create());
        this.mqtt5AuthEncoderProvider = DoubleCheck.provider(Mqtt5AuthEncoder_Factory.create());
        // Aggregate of the version 5 encoders. It takes the single ping request encoder that the
        // version 3 aggregate also takes, so both share one instance.
        this.mqtt5ClientMessageEncodersProvider = DoubleCheck.provider(Mqtt5ClientMessageEncoders_Factory.create(mqtt5ConnectEncoderProvider, mqtt5PublishEncoderProvider, mqtt5PubAckEncoderProvider, mqtt5PubRecEncoderProvider, mqtt5PubRelEncoderProvider, mqtt5PubCompEncoderProvider, mqtt5SubscribeEncoderProvider, mqtt5UnsubscribeEncoderProvider, mqttPingReqEncoderProvider, mqtt5DisconnectEncoderProvider, mqtt5AuthEncoderProvider));
        this.mqtt3ConnectEncoderProvider = DoubleCheck.provider(Mqtt3ConnectEncoder_Factory.create());
        this.mqtt3PublishEncoderProvider = DoubleCheck.provider(Mqtt3PublishEncoder_Factory.create());
        this.mqtt3PubAckEncoderProvider = DoubleCheck.provider(Mqtt3PubAckEncoder_Factory.create());
        this.mqtt3PubRecEncoderProvider = DoubleCheck.provider(Mqtt3PubRecEncoder_Factory.create());
        this.mqtt3PubRelEncoderProvider = DoubleCheck.provider(Mqtt3PubRelEncoder_Factory.create());
        this.mqtt3PubCompEncoderProvider = DoubleCheck.provider(Mqtt3PubCompEncoder_Factory.create());
        this.mqtt3SubscribeEncoderProvider = DoubleCheck.provider(Mqtt3SubscribeEncoder_Factory.create());
        this.mqtt3UnsubscribeEncoderProvider = DoubleCheck.provider(Mqtt3UnsubscribeEncoder_Factory.create());
        this.mqtt3DisconnectEncoderProvider = DoubleCheck.provider(Mqtt3DisconnectEncoder_Factory.create());
        // The version 3 set has no auth encoder, so it takes one provider fewer than the version 5
        // set. The ping request encoder is the same provider passed above.
        this.mqtt3ClientMessageEncodersProvider = DoubleCheck.provider(Mqtt3ClientMessageEncoders_Factory.create(mqtt3ConnectEncoderProvider, mqtt3PublishEncoderProvider, mqtt3PubAckEncoderProvider, mqtt3PubRecEncoderProvider, mqtt3PubRelEncoderProvider, mqtt3PubCompEncoderProvider, mqtt3SubscribeEncoderProvider, mqtt3UnsubscribeEncoderProvider, mqttPingReqEncoderProvider, mqtt3DisconnectEncoderProvider));
        this.mqtt5ConnAckDecoderProvider = DoubleCheck.provider(Mqtt5ConnAckDecoder_Factory.create());
        this.mqtt5PublishDecoderProvider = DoubleCheck.provider(Mqtt5PublishDecoder_Factory.create());
        this.mqtt5PubAckDecoderProvider = DoubleCheck.provider(Mqtt5PubAckDecoder_Factory.create());
        this.mqtt5PubRecDecoderProvider = DoubleCheck.provider(Mqtt5PubRecDecoder_Factory.create());
        this.mqtt5PubRelDecoderProvider = DoubleCheck.provider(Mqtt5PubRelDecoder_Factory.create());
        this.mqtt5PubCompDecoderProvider = DoubleCheck.provider(Mqtt5PubCompDecoder_Factory.create());
        this.mqtt5SubAckDecoderProvider = DoubleCheck.provider(Mqtt5SubAckDecoder_Factory.create());
        this.mqtt5UnsubAckDecoderProvider = DoubleCheck.provider(Mqtt5UnsubAckDecoder_Factory.create());
        this.mqttPingRespDecoderProvider = DoubleCheck.provider(MqttPingRespDecoder_Factory.create());
        this.mqtt5DisconnectDecoderProvider = DoubleCheck.provider(Mqtt5DisconnectDecoder_Factory.create());
        this.mqtt5AuthDecoderProvider = DoubleCheck.provider(Mqtt5AuthDecoder_Factory.create());
        // Aggregate of the version 5 decoders. The ping response decoder provider here is also
        // passed to the version 3 aggregate below.
        this.mqtt5ClientMessageDecodersProvider = DoubleCheck.provider(Mqtt5ClientMessageDecoders_Factory.create(mqtt5ConnAckDecoderProvider, mqtt5PublishDecoderProvider, mqtt5PubAckDecoderProvider, mqtt5PubRecDecoderProvider, mqtt5PubRelDecoderProvider, mqtt5PubCompDecoderProvider, mqtt5SubAckDecoderProvider, mqtt5UnsubAckDecoderProvider, mqttPingRespDecoderProvider, mqtt5DisconnectDecoderProvider, mqtt5AuthDecoderProvider));
        this.mqtt3ConnAckDecoderProvider = DoubleCheck.provider(Mqtt3ConnAckDecoder_Factory.create());
        this.mqtt3PublishDecoderProvider = DoubleCheck.provider(Mqtt3PublishDecoder_Factory.create());
        this.mqtt3PubAckDecoderProvider = DoubleCheck.provider(Mqtt3PubAckDecoder_Factory.create());
        this.mqtt3PubRecDecoderProvider = DoubleCheck.provider(Mqtt3PubRecDecoder_Factory.create());
        this.mqtt3PubRelDecoderProvider = DoubleCheck.provider(Mqtt3PubRelDecoder_Factory.create());
        this.mqtt3PubCompDecoderProvider = DoubleCheck.provider(Mqtt3PubCompDecoder_Factory.create());
        this.mqtt3SubAckDecoderProvider = DoubleCheck.provider(Mqtt3SubAckDecoder_Factory.create());
        this.mqtt3UnsubAckDecoderProvider = DoubleCheck.provider(Mqtt3UnsubAckDecoder_Factory.create());
        // The version 3 set has no disconnect or auth decoder, so only nine providers are passed.
        this.mqtt3ClientMessageDecodersProvider = DoubleCheck.provider(Mqtt3ClientMessageDecoders_Factory.create(mqtt3ConnAckDecoderProvider, mqtt3PublishDecoderProvider, mqtt3PubAckDecoderProvider, mqtt3PubRecDecoderProvider, mqtt3PubRelDecoderProvider, mqtt3PubCompDecoderProvider, mqtt3SubAckDecoderProvider, mqtt3UnsubAckDecoderProvider, mqttPingRespDecoderProvider));
        // These two are cached at this level rather than per connection, so every connection of
        // every client gets the same instance from them.
        this.mqttDisconnectOnAuthHandlerProvider = DoubleCheck.provider(MqttDisconnectOnAuthHandler_Factory.create());
        this.mqttWebSocketCodecProvider = DoubleCheck.provider(MqttWebSocketCodec_Factory.create());
    }

    /**
     * Each call returns a fresh builder, and each built client component gets its own
     * client-scoped instances.
     */
    @Override
    public ClientComponent.Builder clientComponentBuilder() {
        return new ClientComponentBuilder();
    }

    /**
     * Holds no settings. It exists only so build() is the single place where this object is
     * created.
     */
    public static final class Builder {
        private Builder() {
        }

        public SingletonComponent build() {
            return new DaggerSingletonComponent();
        }
    }

    /**
     * Collects the one required input of a client component. Calling clientConfig again replaces
     * the earlier value.
     */
    private final class ClientComponentBuilder implements ClientComponent.Builder {
        private MqttClientConfig clientConfig;

        @Override
        public ClientComponentBuilder clientConfig(MqttClientConfig config) {
            // A null config fails here with a NullPointerException, not later when a provider
            // first uses it.
            this.clientConfig = Preconditions.checkNotNull(config);
            return this;
        }

        @Override
        public ClientComponent build() {
            // Throws IllegalStateException if clientConfig was never set, so no client component
            // exists without a config.
            Preconditions.checkBuilderRequirement(this.clientConfig, MqttClientConfig.class);
            return new ClientComponentImpl(clientConfig);
        }
    }

    /**
     * Per-client scope. Its cached objects are created once per client component and shared by all
     * connections built from it.
     */
    private final class ClientComponentImpl implements ClientComponent {
        private Provider<MqttClientConfig> clientConfigProvider;

        private Provider<MqttIncomingPublishFlows> mqttIncomingPublishFlowsProvider;

        private Provider<MqttSubscriptionHandler> mqttSubscriptionHandlerProvider;

        private Provider<MqttIncomingQosHandler> mqttIncomingQosHandlerProvider;

        private Provider<MqttOutgoingQosHandler> mqttOutgoingQosHandlerProvider;

        private Provider<MqttSession> mqttSessionProvider;

        private ClientComponentImpl(MqttClientConfig clientConfigParam) {
            initialize(clientConfigParam);
        }

        /**
         * As in the outer initialize, each provider must be assigned before it is passed to a
         * factory below.
         */
        private void initialize(final MqttClientConfig clientConfigParam) {
            // Wraps the given config so factories can take it as a provider. Every get() returns
            // this same object.
            this.clientConfigProvider = InstanceFactory.create(clientConfigParam);
            // One flows instance per client, passed to both the subscription handler and the
            // incoming QoS handler so they share it.
            this.mqttIncomingPublishFlowsProvider = DoubleCheck.provider(MqttIncomingPublishFlows_Factory.create());
            this.mqttSubscriptionHandlerProvider = DoubleCheck.provider(MqttSubscriptionHandler_Factory.create(clientConfigProvider, mqttIncomingPublishFlowsProvider));
            this.mqttIncomingQosHandlerProvider = DoubleCheck.provider(MqttIncomingQosHandler_Factory.create(clientConfigProvider, mqttIncomingPublishFlowsProvider));
            this.mqttOutgoingQosHandlerProvider = DoubleCheck.provider(MqttOutgoingQosHandler_Factory.create(clientConfigProvider));
            // Built from the three client-scoped handlers above, so the session and the accessors
            // below return the same handler instances.
            this.mqttSessionProvider = DoubleCheck.provider(MqttSession_Factory.create(mqttSubscriptionHandlerProvider, mqttIncomingQosHandlerProvider, mqttOutgoingQosHandlerProvider));
        }

        @Override
        public ConnectionComponent.Builder connectionComponentBuilder() {
            return new ConnectionComponentBuilder();
        }

        /**
         * Returns the cached instance, the same one the session holds. It is created on the first
         * call if nothing has asked for it yet.
         */
        @Override
        public MqttSubscriptionHandler subscriptionHandler() {
            return mqttSubscriptionHandlerProvider.get();
        }

        @Override
        public MqttIncomingQosHandler incomingQosHandler() {
            return mqttIncomingQosHandlerProvider.get();
        }

        @Override
        public MqttOutgoingQosHandler outgoingQosHandler() {
            return mqttOutgoingQosHandlerProvider.get();
        }

        /**
         * Collects the two required inputs of a connection component. Later calls to either setter
         * replace the earlier value.
         */
        private final class ConnectionComponentBuilder implements ConnectionComponent.Builder {
            private MqttConnect connect;

            private MqttConnAckFlow connAckFlow;

            @Override
            public ConnectionComponentBuilder connect(MqttConnect connect) {
                // A null argument fails here with a NullPointerException.
                this.connect = Preconditions.checkNotNull(connect);
                return this;
            }

            @Override
            public ConnectionComponentBuilder connAckFlow(MqttConnAckFlow flow) {
                this.connAckFlow = Preconditions.checkNotNull(flow);
                return this;
            }

            @Override
            public ConnectionComponent build() {
                // Both inputs are required. A missing one throws IllegalStateException before any
                // connection object is built.
                Preconditions.checkBuilderRequirement(this.connect, MqttConnect.class);
                Preconditions.checkBuilderRequirement(this.connAckFlow, MqttConnAckFlow.class);
                return new ConnectionComponentImpl(connect, connAckFlow);
            }
        }

        /**
         * Per-connection scope. Each build gives new encoder, decoder and handler instances, while
         * the session and QoS handlers come from the enclosing client and stay the same across
         * connections.
         */
        private final class ConnectionComponentImpl implements ConnectionComponent {
            private Provider<MqttConnect> connectProvider;

            private Provider<MqttConnAckFlow> connAckFlowProvider;

            private Provider<MqttMessageEncoders> provideMessageEncodersProvider;

            private Provider<MqttEncoder> mqttEncoderProvider;

            private Provider<MqttMessageDecoders> provideMessageDecodersProvider;

            private Provider<MqttDecoder> mqttDecoderProvider;

            private Provider<MqttConnectHandler> mqttConnectHandlerProvider;

            private Provider<MqttDisconnectHandler> mqttDisconnectHandlerProvider;

            private Provider<MqttConnectAuthHandler> mqttConnectAuthHandlerProvider;

            private Provider<MqttAuthHandler> provideAuthHandlerProvider;

            private Provider<MqttWebSocketInitializer> mqttWebSocketInitializerProvider;

            private Provider<MqttChannelInitializer> mqttChannelInitializerProvider;

            private ConnectionComponentImpl(MqttConnect connectParam, MqttConnAckFlow connAckFlowParam) {
                initialize(connectParam, connAckFlowParam);
            }

            /**
             * Order matters here too. For example, the decoder provider must exist before the
             * connect handler factory receives it, and all handlers before the channel
             * initializer.
             */
            private void initialize(final MqttConnect connectParam,
                    final MqttConnAckFlow connAckFlowParam) {
                // These two hold exactly the objects passed to the builder, so every handler of
                // this connection sees the same connect message and ack flow.
                this.connectProvider = InstanceFactory.create(connectParam);
                this.connAckFlowProvider = InstanceFactory.create(connAckFlowParam);
                // Gets the client config and both protocol-version encoder sets. The result is
                // cached per connection, so the encoder below always uses the same set.
                this.provideMessageEncodersProvider = DoubleCheck.provider(MqttCodecModule_ProvideMessageEncodersFactory.create(clientConfigProvider, mqtt5ClientMessageEncodersProvider, mqtt3ClientMessageEncodersProvider));
                this.mqttEncoderProvider = DoubleCheck.provider(MqttEncoder_Factory.create(provideMessageEncodersProvider));
                this.provideMessageDecodersProvider = DoubleCheck.provider(MqttCodecModule_ProvideMessageDecodersFactory.create(clientConfigProvider, mqtt5ClientMessageDecodersProvider, mqtt3ClientMessageDecodersProvider));
                // The decoder also gets the connect message and the client config, not just the
                // decoder set.
                this.mqttDecoderProvider = DoubleCheck.provider(MqttDecoder_Factory.create(provideMessageDecodersProvider, clientConfigProvider, connectProvider));
                // The connect handler shares its decoder instance with this connection's provider,
                // and its session with the enclosing client.
                this.mqttConnectHandlerProvider = DoubleCheck.provider(MqttConnectHandler_Factory.create(connectProvider, connAckFlowProvider, clientConfigProvider, mqttSessionProvider, mqttDecoderProvider));
                this.mqttDisconnectHandlerProvider = DoubleCheck.provider(MqttDisconnectHandler_Factory.create(clientConfigProvider, mqttSessionProvider));
                this.mqttConnectAuthHandlerProvider = DoubleCheck.provider(MqttConnectAuthHandler_Factory.create(clientConfigProvider, connectProvider));
                // Given both the connect auth handler and the shared disconnect-on-auth handler.
                // The connect message is passed as well; the module method returns the one to use.
                this.provideAuthHandlerProvider = DoubleCheck.provider(ConnectionModule_ProvideAuthHandlerFactory.create(connectProvider, mqttConnectAuthHandlerProvider, mqttDisconnectOnAuthHandlerProvider));
                // Wraps the shared codec instance from the outer scope, so all WebSocket
                // initializers use one codec.
                this.mqttWebSocketInitializerProvider = DoubleCheck.provider(MqttWebSocketInitializer_Factory.create(mqttWebSocketCodecProvider));
                // Takes this connection's encoder, handlers and auth handler. Getting it builds
                // all of them on first use, once per connection component.
                this.mqttChannelInitializerProvider = DoubleCheck.provider(MqttChannelInitializer_Factory.create(clientConfigProvider, connectProvider, connAckFlowProvider, mqttEncoderProvider, mqttConnectHandlerProvider, mqttDisconnectHandlerProvider, provideAuthHandlerProvider, mqttWebSocketInitializerProvider));
            }

            /**
             * This method caches nothing, but the channel initializer it passes is the same
             * instance on every call for this connection.
             */
            @Override
            public Bootstrap bootstrap() {
                return ConnectionModule_ProvideBootstrapFactory.provideBootstrap(mqttChannelInitializerProvider.get());
            }
        }
    }
}
