package testing;

import host.LocalHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The extension started by the host stand-in on a home folder whose conf/config.xml holds the given
 * configuration.
 */
public final class TestHost implements AutoCloseable {

    public final LocalHost host;
    public final Path home;
    /** The reason the start was refused, or null. */
    public final String refusal;

    private TestHost(final LocalHost host, final Path home, final String refusal) {
        this.host = host;
        this.home = home;
        this.refusal = refusal;
    }

    public static TestHost start(final String config) throws Exception {
        return start("local-client", config);
    }

    public static TestHost start(final String clientId, final String config) throws Exception {
        final Path home = Files.createTempDirectory("extension-home");
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/config.xml"), config);
        return start(clientId, home);
    }

    public static TestHost start(final String clientId, final Path home) {
        final LocalHost host = new LocalHost(clientId, new PrintStream(OutputStream.nullOutputStream()));
        return new TestHost(host, home, host.start(home));
    }

    /** A configuration with the given bridges and further top-level elements. */
    public static String config(final String bridges, final String rest) {
        return "<hivemq-bridge-extension><bridges>" + bridges + "</bridges>" + rest + "</hivemq-bridge-extension>";
    }

    /** A bridge to 127.0.0.1:port; remoteExtra goes into remote-broker, bridgeExtra into bridge. */
    public static String bridge(final String name, final int port, final String remoteExtra, final String topics,
                                final String bridgeExtra) {
        return "<bridge><name>" + name + "</name><remote-broker><connection><static><host>127.0.0.1</host><port>"
                + port + "</port></static></connection>" + remoteExtra + "</remote-broker><topics>" + topics
                + "</topics>" + bridgeExtra + "</bridge>";
    }

    public static String topic(final String filter, final String mode, final String extra) {
        return "<topic><filter>" + filter + "</filter><mode>" + mode + "</mode>" + extra + "</topic>";
    }

    @Override
    public void close() {
        host.stop();
    }
}
