/*
 * Runs the bridge against a local mosquitto and checks the connection from the remote side. The
 * broker's packet log shows the client id, protocol level, clean flag, keep-alive and user it saw.
 * The host's metrics show the connect count and the connected ids. A password file makes mosquitto
 * check the configured credentials, and the last test restarts the host on the same home folder to
 * show that generated client ids survive.
 */
package jobs;

import static jobs.LifecycleJobSupport.LOG_ALL;
import static jobs.LifecycleJobSupport.STAY_ROOT;
import static jobs.LifecycleJobSupport.assertForwarded;
import static jobs.LifecycleJobSupport.connectedIds;
import static jobs.LifecycleJobSupport.count;
import static jobs.LifecycleJobSupport.log;
import static jobs.LifecycleJobSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 3: connecting over MQTT 5 and MQTT 3.1.1 with the configured settings, credentials and client ids. */
class ConnectJobTest {

    /**
     * The %s slot takes extra elements inside the authentication block, such as a token and a
     * static client identifier, or nothing.
     */
    private static final String AUTH = "<authentication><mqtt-simple-authentication><username>bridge-user</username>"
            + "<password>bridge-secret</password>%s</mqtt-simple-authentication></authentication>";

    /**
     * A mosquitto that knows bridge-user and logs every packet: it refuses a client that names the user with a wrong
     * or no password, and logs the user of the clients it accepts (anonymous ones too, such as the remote client).
     */
    private static Mosquitto securedMosquitto(final Path dir) throws Exception {
        final Path passwords = dir.resolve("passwords");
        // Uses mosquitto_passwd from /usr/bin when it is executable there, else from the PATH; -c
        // creates the file and -b takes the password on the command line.
        final Process process = new ProcessBuilder(new File("/usr/bin/mosquitto_passwd").canExecute() ? "/usr/bin/mosquitto_passwd" : "mosquitto_passwd", "-c", "-b", passwords.toString(),
                "bridge-user", "bridge-secret").redirectErrorStream(true).start();
        // A non-zero exit fails the test before any broker is started.
        assertEquals(0, process.waitFor());
        return Mosquitto.start("password_file " + passwords, LOG_ALL, STAY_ROOT);
    }

    @Test
    void mqtt5WithCredentialsAndStaticClientId(@TempDir final Path dir) throws Exception {
        try (Mosquitto mosquitto = securedMosquitto(dir);
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "out/#")) {
            final String remoteExtra = "<mqtt><version>5</version><clean-start>true</clean-start><keep-alive>30</keep-alive>"
                    + "<session-expiry>120</session-expiry><flow-control><send-maximum>5</send-maximum></flow-control></mqtt>"
                    + String.format(AUTH, "<token>t0k3n</token><client-identifier>static-bridge-client</client-identifier>");
            try (TestHost host = TestHost.start(config(bridge("b5", mosquitto.port, remoteExtra, topic("out/#", "PUB", ""), ""), ""))) {
                assertNull(host.refusal);
                assertForwarded(host, remote, "out/v5", "five");
                // The metric name holds the bridge name and the client id, so one connect under
                // static-bridge-client shows the configured id was used.
                assertEquals(1, count(host, "com.hivemq.bridge-extension.b5.static-bridge-client.connect.count"));
                assertEquals(Set.of("static-bridge-client"), connectedIds(host, "b5"));
                // In mosquitto's connect log line, p5 is protocol version 5, c1 the clean-start
                // flag, k30 the keep-alive and u the user name.
                assertTrue(log(mosquitto).contains("as static-bridge-client (p5, c1, k30, u'bridge-user')"), log(mosquitto));
            }
        }
    }

    @Test
    void mqtt311WithCredentialsForwards(@TempDir final Path dir) throws Exception {
        try (Mosquitto mosquitto = securedMosquitto(dir);
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "out/#")) {
            final String remoteExtra = "<mqtt><version>3</version><keep-alive>40</keep-alive></mqtt>" + String.format(AUTH, "");
            try (TestHost host = TestHost.start(config(bridge("b3", mosquitto.port, remoteExtra, topic("out/#", "PUB", ""), ""), ""))) {
                assertNull(host.refusal);
                assertForwarded(host, remote, "out/v3", "three");
                // p2 is how mosquitto names MQTT 3.1.1 and c0 a session that is not clean; the id
                // is generated from the bridge name, a client index and a random part.
                assertTrue(Pattern.compile("as b3-0-\\S+ \\(p2, c0, k40, u'bridge-user'\\)").matcher(log(mosquitto)).find(), log(mosquitto));
            }
        }
    }

    @Test
    void generatedClientIdsAreStableAcrossRestart() throws Exception {
        // A generated id is the bridge name, the client index 0 or 1 and a UUID, which fits
        // max-client-count 2.
        final Pattern generated = Pattern.compile("gen-[01]-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
        try (Mosquitto mosquitto = Mosquitto.start()) {
            final String internal = "<internal><option><key>max-client-count</key><value>2</value></option></internal>";
            final Set<String> first;
            final Path home;
            try (TestHost host = TestHost.start(config(bridge("gen", mosquitto.port, "", topic("out/#", "PUB", ""), internal), ""))) {
                assertNull(host.refusal);
                assertTrue(waitFor(10, () -> connectedIds(host, "gen").size() == 2), "connected: " + connectedIds(host, "gen"));
                first = connectedIds(host, "gen");
                home = host.home;
            }
            assertTrue(first.stream().allMatch(id -> generated.matcher(id).matches()), first.toString());
            // Removing the gen-N- prefix leaves the UUID; a single distinct value shows that both
            // clients share the same random part.
            assertEquals(1, first.stream().map(id -> id.substring("gen-0-".length())).distinct().count(), first.toString());
            // The second host starts from the first host's home folder, where the id was kept, so
            // the ids must match exactly.
            try (TestHost again = TestHost.start("local-client", home)) {
                assertNull(again.refusal);
                assertTrue(waitFor(10, () -> connectedIds(again, "gen").size() == 2), "connected: " + connectedIds(again, "gen"));
                assertEquals(first, connectedIds(again, "gen"));
            }
        }
    }
}
