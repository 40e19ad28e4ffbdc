// Stand-in for the MQTT client API the bridge calls: lets a disconnected listener decide whether and when to reconnect; works over Eclipse Paho.
package com.hivemq.client.mqtt.lifecycle;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Defaults: reconnect after a failure when automatic reconnect is configured, not after a user disconnect; the
 * delay grows from 1 s, doubling per failed attempt, up to 2 minutes.
 */
public interface MqttClientReconnector {

    /** Failed attempts since the last successful connect, 0 at the first failure. */
    int getAttempts();

    @NotNull MqttClientReconnector reconnect(boolean reconnect);

    boolean isReconnect();

    /** Also resubscribe after a reconnect where the broker kept the session. */
    @NotNull MqttClientReconnector resubscribeIfSessionPresent(boolean resubscribe);

    @NotNull MqttClientReconnector delay(long delay, @NotNull TimeUnit timeUnit);
}
