/*
 * Starts a mosquitto broker process for tests and stops it on close. start writes a configuration
 * into a new temporary directory and launches the binary, with its output going to a log file in
 * that directory. It returns only once awaitPort can open a TCP connection to the listener.
 * awaitPort can be called again for listeners added through the extra lines.
 */
package testing;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

/**
 * A mosquitto of the tests' own, listening on a free 127.0.0.1 port; extra lines (more listeners,
 * auth) go into its configuration file.
 */
public final class Mosquitto implements AutoCloseable {

    public final int port;
    public final Path dir;
    private final Process process;

    private Mosquitto(final int port, final Path dir, final Process process) {
        this.port = port;
        this.dir = dir;
        this.process = process;
    }

    public static Mosquitto start(final String... extraLines) throws Exception {
        return start(freePort(), extraLines);
    }

    public static Mosquitto start(final int port, final String... extraLines) throws Exception {
        final Path dir = Files.createTempDirectory("mosquitto");
        final Path conf = dir.resolve("mosquitto.conf");
        Files.writeString(conf, "listener " + port + " 127.0.0.1\nallow_anonymous true\nsocket_domain ipv4\n"
                + String.join("\n", extraLines) + "\n");
        // Uses /usr/sbin/mosquitto when it is executable there, and otherwise leaves the lookup to
        // PATH.
        final String binary = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        final Process process = new ProcessBuilder(binary, "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
        final Mosquitto mosquitto = new Mosquitto(port, dir, process);
        mosquitto.awaitPort(port);
        return mosquitto;
    }

    /** Waits until the port accepts connections (for the extra listeners too). */
    public void awaitPort(final int listenerPort) throws Exception {
        // Tries 200 ms connects, 50 ms apart, for up to 10 seconds, and gives up early once the
        // process has exited. Either failure reports the broker log.
        final Instant end = Instant.now().plus(Duration.ofSeconds(10));
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", listenerPort), 200);
                return;
            } catch (final IOException e) {
                if (!process.isAlive() || Instant.now().isAfter(end)) {
                    throw new IllegalStateException("mosquitto did not start: " + Files.readString(dir.resolve("mosquitto.log")));
                }
                Thread.sleep(50);
            }
        }
    }

    public String uri() {
        return "tcp://127.0.0.1:" + port;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port. The socket is closed on return, so
            // mosquitto can bind that port.
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        // waitFor blocks until the process has exited after destroy, so the broker's sockets are
        // gone when close returns.
        process.destroy();
        process.waitFor();
    }
}
