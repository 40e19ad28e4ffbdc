/*
 * Checks a TLS peer's certificate against the host name fixed at construction, using only the
 * subject alternative names of the first (leaf) certificate. A DNS or IP entry must match the
 * host. A single leading wildcard label is allowed in patterns.
 */
package bridge.client;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BridgeHostnameVerifier implements HostnameVerifier {

    private final @NotNull String host;

    public BridgeHostnameVerifier(final @NotNull String host) {
        this.host = host;
    }

    @Override
    public boolean verify(final @Nullable String s,
                          final @NotNull SSLSession sslSession) {
        try {
            final Certificate[] certificates = sslSession.getPeerCertificates();
            if (certificates.length == 0 || !(certificates[0] instanceof X509Certificate)) {
                return false;
            }
            final Collection<List<?>> altNames = ((X509Certificate) certificates[0]).getSubjectAlternativeNames();
            if (altNames == null) {
                return false;
            }
            for (final List<?> altName : altNames) {
                // Each entry from getSubjectAlternativeNames is a type number followed by the
                // value, and malformed entries are skipped. Types 2 and 7 are DNS names and IP
                // addresses. Other types, such as email addresses, are ignored.
                if (altName.size() < 2 || !(altName.get(0) instanceof Integer)) {
                    continue;
                }
                final int type = (Integer) altName.get(0);
                if ((type == 2 || type == 7) && matches(host, String.valueOf(altName.get(1)))) {
                    return true;
                }
            }
            return false;
        } catch (final SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
        }
    }

    /**
     * The comparison is case-insensitive and uses the root locale. For "*.example.com" the suffix
     * is ".example.com". "a.example.com" matches because its first dot sits exactly where the
     * suffix starts. "a.b.example.com" and "example.com" do not match, so a wildcard covers
     * exactly one label.
     */
    private static boolean matches(final @NotNull String hostName, final @NotNull String pattern) {
        final String h = hostName.toLowerCase(Locale.ROOT);
        final String p = pattern.toLowerCase(Locale.ROOT);
        if (p.startsWith("*.")) {
            final String suffix = p.substring(1);
            return h.endsWith(suffix) && h.length() > suffix.length()
                    && h.indexOf('.') == h.length() - suffix.length();
        }
        return h.equals(p);
    }
}
