// Stand-in for the host's extension API: an MQTT PUBLISH as the host hands it to an extension.
package com.hivemq.extension.sdk.api.packets.publish;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface PublishPacket {

    @NotNull String getTopic();

    @NotNull Qos getQos();

    boolean getRetain();

    @NotNull Optional<ByteBuffer> getPayload();

    @NotNull UserProperties getUserProperties();

    @NotNull Optional<String> getContentType();

    @NotNull Optional<ByteBuffer> getCorrelationData();

    @NotNull Optional<String> getResponseTopic();

    @NotNull Optional<PayloadFormatIndicator> getPayloadFormatIndicator();

    @NotNull Optional<Long> getMessageExpiryInterval();
}
