/*
 * Captures the events of the message-log logger with an in-memory logback appender. It runs a
 * round trip through a bridge with one SUB and one PUB topic and checks the captured lines. With
 * the log enabled, CONNECT, SUBSCRIBE, both publishes and, after mosquitto is closed, DISCONNECT
 * must all be logged, every one at WARN. With the log disabled, no event at all may be captured.
 * The appender is attached before the host starts and detached in finally, so startup events are
 * caught and later tests are not affected.
 */
package jobs;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.services.builder.Builders;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 11: the message log writes CONNECT, SUBSCRIBE, publishes and DISCONNECT at the configured level. */
class MessageLogJobTest {

    /**
     * The logger name that the message log writes to.
     */
    private static final String MESSAGE_LOG = "com.hivemq.bridge.log";

    /**
     * Closes the message-log element that each test opens with its own enabled flag; the WARN
     * level is then checked on every captured event.
     */
    private static final String PACKETS = "<log-level>WARN</log-level>"
            + "<mqtt-packets>CONNECT,DISCONNECT,SUBSCRIBE,INCOMING-PUBLISH,OUTGOING-PUBLISH</mqtt-packets></message-log>";
    /**
     * in/# maps to local/{2} and out/# to remote/{2}, so the local out/x reaches the remote
     * subscriber as remote/x, and the remote in/y arrives locally as local/y.
     */
    private static final String TOPICS = topic("in/#", "SUB", "<destination>local/{2}</destination>")
            + topic("out/#", "PUB", "<destination>remote/{2}</destination>");

    @Test
    void eventsAreLoggedAtConfiguredLevel() throws Exception {
        final ListAppender<ILoggingEvent> appender = attach(MESSAGE_LOG);
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "remote/#");
             TestHost test = TestHost.start(config(bridge("b", mosquitto.port, "", TOPICS, ""),
                     "<message-log><enabled>true</enabled>" + PACKETS))) {
            assertNull(test.refusal);
            roundTrip(test, remote);
            awaitLine(appender, "has connected to remote address: \"127.0.0.1:" + mosquitto.port + "\"");
            // The remote subscription is shared, with the bridge name b as its group.
            awaitLine(appender, "has subscribed to remote topic: \"$share/b/in/#\"");
            awaitLine(appender, "has published to remote topic: \"remote/x\"");
            awaitLine(appender, "has processed remote message to local topic: ");
            // Closing the broker makes the bridge lose its connection, which must produce the
            // disconnect line.
            mosquitto.close();
            awaitLine(appender, "has disconnected from remote address: \"127.0.0.1:" + mosquitto.port + "\"");
            assertTrue(events(appender).stream().allMatch(e -> e.getLevel() == Level.WARN), events(appender).toString());
            // the remote message in/y was processed to the local topic local/y
            final List<String> lines = events(appender).stream().map(ILoggingEvent::getFormattedMessage).toList();
            assertTrue(lines.stream().anyMatch(l -> l.contains("has processed remote message to local topic: \"local/y\"")), lines.toString());
        } finally {
            detach(MESSAGE_LOG, appender);
        }
    }

    @Test
    void nothingIsLoggedWhenOff() throws Exception {
        final ListAppender<ILoggingEvent> appender = attach(MESSAGE_LOG);
        try (Mosquitto mosquitto = Mosquitto.start();
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "remote/#");
             TestHost test = TestHost.start(config(bridge("b", mosquitto.port, "", TOPICS, ""),
                     "<message-log><enabled>false</enabled>" + PACKETS))) {
            assertNull(test.refusal);
            roundTrip(test, remote);
            // Disabled means not even the connect or subscribe events are written.
            assertEquals(List.of(), events(appender));
        } finally {
            detach(MESSAGE_LOG, appender);
        }
    }

    /** A local publish forwarded to the remote broker and a remote one forwarded to the local client. */
    private static void roundTrip(final TestHost test, final RemoteClient remote) throws Exception {
        // Waits until the remote subscription is counted so that the remote publish of in/y has a
        // subscriber.
        RemoteToLocalJobTest.awaitCount(test.host.metricRegistry(), "com.hivemq.bridge-extension.total.subscribe.count", 1);
        test.host.publish(Builders.publish().topic("out/x").payload(ByteBuffer.wrap(new byte[] {1})).qos(Qos.AT_LEAST_ONCE).build());
        assertNotNull(remote.poll(10), "local publish not forwarded");
        remote.publish("in/y", "y", 1, false);
        assertNotNull(test.host.received().poll(10, SECONDS), "remote publish not forwarded");
    }

    static ListAppender<ILoggingEvent> attach(final String logger) {
        final ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // A logback appender that is not started ignores the events it gets, so start comes before
        // attaching.
        appender.start();
        ((Logger) LoggerFactory.getLogger(logger)).addAppender(appender);
        return appender;
    }

    /**
     * Detaching stops the appender from collecting events of later tests.
     */
    static void detach(final String logger, final ListAppender<ILoggingEvent> appender) {
        ((Logger) LoggerFactory.getLogger(logger)).detachAppender(appender);
    }

    static List<ILoggingEvent> events(final ListAppender<ILoggingEvent> appender) {
        // Logback's AppenderBase appends while holding the appender's lock, so copying under the
        // same lock gives a consistent snapshot while bridge threads keep logging.
        synchronized (appender) {
            return List.copyOf(appender.list);
        }
    }

    private static void awaitLine(final ListAppender<ILoggingEvent> appender, final String text) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; the final assertion lists every captured line
        // when the text never appears.
        final long end = System.nanoTime() + 10_000_000_000L;
        while (events(appender).stream().noneMatch(e -> e.getFormattedMessage().contains(text)) && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertTrue(events(appender).stream().anyMatch(e -> e.getFormattedMessage().contains(text)),
                "no line with '" + text + "' in " + events(appender).stream().map(ILoggingEvent::getFormattedMessage).toList());
    }
}
