/*
 * Connects a Paho MQTT 5 client to the given broker URI with a clean start and subscribes each
 * filter at QoS 2. A listener on Paho's thread puts each message, with its topic, into a blocking
 * queue. poll takes messages from that queue on the test thread in arrival order. publish sends
 * UTF-8 payloads with optional user properties, and close disconnects before releasing the client.
 */
package testing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;

/**
 * A plain MQTT 5 client on the remote broker: publishes and keeps what its subscriptions receive.
 */
public final class RemoteClient implements AutoCloseable {

    /** A message received, with the topic it came on. */
    public record Received(String topic, MqttMessage message) {
        public String payload() {
            return new String(message.getPayload(), StandardCharsets.UTF_8);
        }
    }

    private final MqttClient client;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    public RemoteClient(final String uri, final String... filters) throws Exception {
        // nanoTime makes the client identifier differ between instances, so two clients on one
        // broker do not take over each other's session.
        client = new MqttClient(uri, "remote-test-" + System.nanoTime(), new MemoryPersistence());
        final MqttConnectionOptions options = new MqttConnectionOptions();
        options.setCleanStart(true);
        client.connect(options);
        for (final String filter : filters) {
            client.subscribe(new org.eclipse.paho.mqttv5.common.MqttSubscription[]{
                            new org.eclipse.paho.mqttv5.common.MqttSubscription(filter, 2)},
                    new org.eclipse.paho.mqttv5.client.IMqttMessageListener[]{(topic, message) -> received.add(new Received(topic, message))});
        }
    }

    public void publish(final String topic, final String payload, final int qos, final boolean retain,
                        final String... userProperties) throws Exception {
        final MqttProperties properties = new MqttProperties();
        final List<UserProperty> list = new ArrayList<>();
        // userProperties are read as name, value pairs, and a trailing odd element is skipped. For
        // example, k, v, x gives the single property k=v.
        for (int i = 0; i + 1 < userProperties.length; i += 2) {
            list.add(new UserProperty(userProperties[i], userProperties[i + 1]));
        }
        properties.setUserProperties(list);
        final MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8), qos, retain, properties);
        client.publish(topic, message);
    }

    /** The next message received within the timeout, or null. */
    public Received poll(final long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        // disconnect is only tried on a live connection, and close runs either way.
        if (client.isConnected()) {
            client.disconnect();
        }
        client.close();
    }
}
