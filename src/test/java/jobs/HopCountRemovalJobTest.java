/*
 * Bridges one message from a remote mosquitto to a local client with hop-count removal on, and
 * inspects what the client receives. For an id outside the excluded pattern keep-.*, the
 * hmq-bridge-hop-count user property is gone while other user properties stay. For keep-me it is
 * still there with the value 1.
 */
package jobs;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 8: with hop-count removal on, local MQTT 5 clients get bridged messages without the hop count, unless excluded. */
class HopCountRemovalJobTest {

    private static final String REMOVAL = "<hmq-hop-count-removal><enabled>true</enabled><excluded-clients><excluded-client>"
            + "<client-id-pattern>keep-.*</client-id-pattern></excluded-client></excluded-clients></hmq-hop-count-removal>";

    @Test
    void hopCountIsRemovedForLocalClient() throws Exception {
        final PublishPacket received = bridgedTo("local-client");
        assertEquals(Optional.empty(), received.getUserProperties().getFirst("hmq-bridge-hop-count"));
        assertEquals(Optional.of("v"), received.getUserProperties().getFirst("k"), "other user properties stay");
    }

    @Test
    void hopCountIsKeptForExcludedClient() throws Exception {
        assertEquals(Optional.of("1"), bridgedTo("keep-me").getUserProperties().getFirst("hmq-bridge-hop-count"));
    }

    /** What the local client with this id gets for a bridged remote message. */
    private static PublishPacket bridgedTo(final String clientId) throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri());
             TestHost test = TestHost.start(clientId, config(bridge("b", mosquitto.port, "", topic("in/#", "SUB", ""), ""), REMOVAL))) {
            assertNull(test.refusal);
            // Waiting for the bridge's subscribe on the remote broker keeps the message from being
            // published before anyone is subscribed to in/#.
            RemoteToLocalJobTest.awaitCount(test.host.metricRegistry(), "com.hivemq.bridge-extension.total.subscribe.count", 1);
            // The trailing k and v give the user property that the tests check survives the
            // removal.
            remote.publish("in/a", "x", 1, false, "k", "v");
            // Waits up to ten seconds for the local client's delivery; null means nothing arrived.
            final PublishPacket received = test.host.received().poll(10, SECONDS);
            assertNotNull(received, "nothing bridged");
            return received;
        }
    }
}
