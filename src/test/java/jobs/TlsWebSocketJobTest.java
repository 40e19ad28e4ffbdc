/*
 * Runs the bridge host against a real mosquitto broker, first over TLS and then over WebSocket,
 * and also checks that TLS stores pointing at missing PKCS#12 files refuse the start. The TLS test
 * uses keytool to make two self-signed EC certificates and adds both to one JKS truststore. It
 * then starts mosquitto with one TLS listener per certificate and bridges to each. Only the
 * certificate whose SAN names the listener address lets its bridge connect, so trusting a
 * certificate is not enough. Each serverCertificate call adds its certificate to the shared
 * KeyStore, so both calls must finish before the truststore file is written.
 */
package jobs;

import static jobs.LifecycleJobSupport.STAY_ROOT;
import static jobs.LifecycleJobSupport.assertForwarded;
import static jobs.LifecycleJobSupport.clientIds;
import static jobs.LifecycleJobSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testing.TestHost.bridge;
import static testing.TestHost.config;
import static testing.TestHost.topic;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testing.Mosquitto;
import testing.RemoteClient;
import testing.TestHost;

/** Job 4: connecting over TLS (the certificate checked against the configured host) and over WebSocket. */
class TlsWebSocketJobTest {

    private static final String PASSWORD = "changeit";

    @Test
    void tlsBridgesAndChecksTheHostname(@TempDir final Path dir) throws Exception {
        final KeyStore trust = KeyStore.getInstance("JKS");
        // A KeyStore must be loaded before entries can be set; loading from null creates an empty
        // store to which serverCertificate adds entries.
        trust.load(null, null);
        final String good = serverCertificate(dir, "good", "ip:127.0.0.1", trust);
        final String other = serverCertificate(dir, "other", "dns:other.example", trust);
        final Path truststore = dir.resolve("trust.jks");
        // The file is written once, after both certificates were added, so it holds both trusted
        // entries.
        try (OutputStream out = Files.newOutputStream(truststore)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        final int goodPort = Mosquitto.freePort();
        final int otherPort = Mosquitto.freePort();
        // Each listener line is followed by the certfile and keyfile lines from serverCertificate,
        // so each listener serves its own certificate.
        try (Mosquitto mosquitto = Mosquitto.start(STAY_ROOT, "listener " + goodPort + " 127.0.0.1", good,
                "listener " + otherPort + " 127.0.0.1", other);
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "out/#")) {
            // Both TLS listeners must accept before the host starts, or the first connect attempts
            // would fail for another reason.
            mosquitto.awaitPort(goodPort);
            mosquitto.awaitPort(otherPort);
            // Only a truststore is configured, with no keystore, so the bridge presents no client
            // certificate.
            final String tls = "<tls><enabled>true</enabled><truststore><path>" + truststore + "</path><password>"
                    + PASSWORD + "</password></truststore></tls>";
            // Both bridges share the same TLS settings; only the listener, and so the certificate
            // offered, differs.
            final String bridges = bridge("tls-good", goodPort, tls, topic("out/#", "PUB", ""), "")
                    + bridge("tls-other", otherPort, tls, topic("in/#", "SUB", ""), "");
            try (TestHost host = TestHost.start(config(bridges, ""))) {
                assertNull(host.refusal);
                assertForwarded(host, remote, "out/tls", "secret");
                // the other certificate is trusted as well, but names another host: every attempt fails
                assertTrue(waitFor(10, () -> !clientIds(host, "tls-other", "disconnect").isEmpty()));
                // Every attempt on the other listener stops at the hostname check, so no connect
                // is ever recorded for that bridge.
                assertEquals(0, clientIds(host, "tls-other", "connect").size());
            }
        }
    }

    @Test
    void missingP12StoreRefusesTheStart() throws Exception {
        final String truststore = "<truststore><path>missing-trust.p12</path><password>" + PASSWORD + "</password></truststore>";
        final String keystore = "<keystore><path>missing-key.p12</path><password>" + PASSWORD
                + "</password><private-key-password>" + PASSWORD + "</private-key-password></keystore>";
        // Each store is tried alone, so a refusal can only come from that one store's missing
        // file.
        for (final String store : new String[]{truststore, keystore}) {
            final String tls = "<tls><enabled>true</enabled>" + store + "</tls>";
            // The port is free and nothing listens on it; the test expects the start to be
            // refused, so no broker is needed.
            try (TestHost host = TestHost.start(config(bridge("p12", Mosquitto.freePort(), tls, topic("out/#", "PUB", ""), ""), ""))) {
                assertNotNull(host.refusal, "the start must be refused for " + store);
                // The truststore snippet contains "trust" and the keystore snippet does not, so
                // each case expects the refusal to name its own missing file.
                assertTrue(host.refusal.contains(store.contains("trust") ? "missing-trust.p12" : "missing-key.p12"), host.refusal);
            }
        }
    }

    @Test
    void webSocketBridges() throws Exception {
        final int wsPort = Mosquitto.freePort();
        // A single listener that speaks MQTT over WebSocket only, so a plain MQTT connection to
        // this port would not work.
        try (Mosquitto mosquitto = Mosquitto.start("listener " + wsPort + " 127.0.0.1", "protocol websockets");
             RemoteClient remote = new RemoteClient(mosquitto.uri(), "out/#")) {
            mosquitto.awaitPort(wsPort);
            // The replace depends on bridge() emitting the exact text "</static></connection>";
            // the WebSocket element with server path mqtt is inserted just before the connection
            // element closes.
            final String bridge = bridge("ws", wsPort, "", topic("out/#", "PUB", ""), "").replace("</static></connection>",
                    "</static><websocket><enabled>true</enabled><server-path>mqtt</server-path></websocket></connection>");
            try (TestHost host = TestHost.start(config(bridge, ""))) {
                assertNull(host.refusal);
                assertForwarded(host, remote, "out/ws", "over websocket");
            }
        }
    }

    /**
     * Makes a key pair with keytool, writes its certificate and PKCS#8 key as PEM for mosquitto, adds the certificate
     * to the truststore and returns mosquitto's certfile and keyfile lines.
     */
    private static String serverCertificate(final Path dir, final String alias, final String san, final KeyStore trust)
            throws Exception {
        final Path p12 = dir.resolve(alias + ".p12");
        // Uses keytool from the running JDK. It makes a P-256 EC key under CN=alias with the given
        // SAN, valid for two days, in a PKCS#12 store whose store and key passwords are the same.
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + alias,
                "-ext", "SAN=" + san, "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        // The merged output is read to the end before waiting, so keytool cannot block on a full
        // pipe; it becomes the failure message if keytool exits nonzero.
        final String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, keytool.waitFor(), output);
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        // Side effect on the caller's truststore: the certificate becomes trusted under the same
        // alias.
        trust.setCertificateEntry(alias, keyStore.getCertificate(alias));
        final Path cert = dir.resolve(alias + ".crt");
        final Path key = dir.resolve(alias + ".key");
        Files.writeString(cert, pem("CERTIFICATE", keyStore.getCertificate(alias).getEncoded()));
        // A private key's encoded form is PKCS#8 DER, which mosquitto accepts as a "PRIVATE KEY"
        // PEM block.
        Files.writeString(key, pem("PRIVATE KEY", keyStore.getKey(alias, PASSWORD.toCharArray()).getEncoded()));
        // Two mosquitto config lines joined by a newline, placed right after their listener line
        // in the broker config.
        return "certfile " + cert + "\nkeyfile " + key;
    }

    private static String pem(final String type, final byte[] der) {
        // The MIME encoder breaks the output into 64-character lines with no trailing separator,
        // so a newline is added before the END line. For example, 300 DER bytes give 400 Base64
        // characters: six full lines and one of 16.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
