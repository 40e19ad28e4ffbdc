/*
 * Tests BridgeHostnameVerifier, which is built with the configured host and asked to verify a
 * session. Each session is a proxy that offers a keytool-made self-signed certificate. The three
 * certificates carry DNS and IP SANs under an unrelated CN, a wildcard DNS SAN, and a CN with no
 * SAN. The tests show that only SAN entries are matched against the configured host, that the host
 * argument to verify plays no part, that DNS names ignore case, and that a wildcard covers exactly
 * one label.
 */
package rules;

import bridge.client.BridgeHostnameVerifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.net.ssl.SSLSession;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BridgeHostnameVerifierTest {

    private static SSLSession named;
    private static SSLSession wildcard;
    private static SSLSession withoutSan;

    @BeforeAll
    static void certificates(@TempDir final Path dir) throws Exception {
        named = session(dir, "named", "CN=other.example.com", "SAN=dns:a.example.com,ip:127.0.0.1");
        wildcard = session(dir, "wildcard", "CN=x", "SAN=dns:*.example.org");
        withoutSan = session(dir, "plain", "CN=a.example.com", null);
    }

    /** A self-signed certificate made by keytool, offered by a session stub as the peer's. */
    private static SSLSession session(final Path dir, final String alias, final String dname, final String san) throws Exception {
        final Path store = dir.resolve(alias + ".p12");
        final ProcessBuilder keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "EC", "-dname", dname, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit");
        // The SAN extension is added only when given, so the plain certificate carries only its
        // CN.
        if (san != null) {
            keytool.command().addAll(java.util.List.of("-ext", san));
        }
        final Process process = keytool.redirectErrorStream(true).start();
        // The output is read before waiting so keytool cannot block on a full pipe; it becomes the
        // failure message.
        final String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        final Certificate[] chain = {keyStore.getCertificate(alias)};
        // The proxy answers getPeerCertificates with the one-certificate chain and returns null
        // for every other method.
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? chain : null);
    }

    private static boolean verify(final String configuredHost, final SSLSession session) {
        // The host argument is always a different, unused name, so results depend only on the
        // configured host.
        return new BridgeHostnameVerifier(configuredHost).verify("ignored.invalid", session);
    }

    @Test
    void sanEntriesMatchTheConfiguredHost() {
        assertTrue(verify("a.example.com", named), "DNS SAN");
        assertTrue(verify("A.Example.COM", named), "DNS names ignore case");
        assertTrue(verify("127.0.0.1", named), "IP SAN");
        assertFalse(verify("b.example.com", named));
        assertFalse(verify("127.0.0.2", named));
        // other.example.com is the CN and not a SAN entry, so it does not match.
        assertFalse(verify("other.example.com", named), "the common name is not used");
        // The CN equals the configured host, but with no SAN the check fails.
        assertFalse(verify("a.example.com", withoutSan), "no SAN");
    }

    @Test
    void wildcardCoversExactlyOneLabel() {
        assertTrue(verify("x.example.org", wildcard));
        // *.example.org needs exactly one label before example.org: the bare domain, two labels,
        // and a name merely ending in example.org all fail.
        assertFalse(verify("example.org", wildcard));
        assertFalse(verify("a.b.example.org", wildcard));
        assertFalse(verify("xexample.org", wildcard));
    }

    @Test
    void hostArgumentIsIgnored() {
        // The configured host decides the result even when the argument would match a SAN.
        assertFalse(new BridgeHostnameVerifier("b.example.com").verify("a.example.com", named));
    }
}
