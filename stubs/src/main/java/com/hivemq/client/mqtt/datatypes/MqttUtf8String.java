// Stand-in for the MQTT client API the bridge calls: an MQTT UTF-8 encoded string, validated as the MQTT spec says; works over Eclipse Paho.
package com.hivemq.client.mqtt.datatypes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Base of all string types: rejects U+0000, unpaired surrogates and more than 65535 UTF-8 bytes with an
 * IllegalArgumentException whose message names the problem.
 */
public class MqttUtf8String {

    private final @NotNull String string;

    MqttUtf8String(final @NotNull String string, final @NotNull String what) {
        Objects.requireNonNull(string, what);
        for (int i = 0; i < string.length(); i++) {
            final char c = string.charAt(i);
            if (c == '\u0000') {
                throw new IllegalArgumentException(what + " must not contain the null character (U+0000), found at index " + i + ".");
            }
            if (Character.isHighSurrogate(c) && i + 1 < string.length() && Character.isLowSurrogate(string.charAt(i + 1))) {
                i++;
            } else if (Character.isSurrogate(c)) {
                throw new IllegalArgumentException(what + " must not contain an unpaired UTF-16 surrogate, found at index " + i + ".");
            }
        }
        final int length = string.getBytes(StandardCharsets.UTF_8).length;
        if (length > 65535) {
            throw new IllegalArgumentException(what + " must not be longer than 65535 bytes in UTF-8 encoding, but was " + length + " bytes.");
        }
        this.string = string;
    }

    public static @NotNull MqttUtf8String of(final @NotNull String string) {
        return new MqttUtf8String(string, "UTF-8 encoded string");
    }

    /** A read-only buffer of the UTF-8 bytes, positioned at 0. */
    public @NotNull ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(string.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
    }

    @Override
    public @NotNull String toString() {
        return string;
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass() == getClass() && ((MqttUtf8String) o).string.equals(string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }
}
