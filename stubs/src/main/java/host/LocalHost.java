// Stand-in for the broker that loads the extension: its services, one local MQTT 5 client, and a command line.
package host;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.client.parameter.InitializerInput;
import com.hivemq.extension.sdk.api.interceptor.publish.PublishOutboundInterceptor;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundInput;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.intializer.ClientInitializer;
import com.hivemq.extension.sdk.api.services.publish.Publish;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.platform.sdk.api.services.PlatformServices;
import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;
import com.hivemq.platform.sdk.api.services.licensing.ExtensionFeatureGates;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local client is an MQTT 5 client subscribed to {@code #} with no-local and retain-as-published:
 * it gets every publish of the extension, and the consumers get every publish of the client.
 */
public final class LocalHost {

    private static final @NotNull Logger log = LoggerFactory.getLogger(LocalHost.class);

    /** STARTER with no feature gates: every gate answers its default. Nothing changes it. */
    private static final @NotNull PlatformLicenseInformation LICENSE = new PlatformLicenseInformation() {
        @Override
        public @NotNull LicenseEdition getEdition() {
            // This stub always reports the STARTER edition, unlike the host platform, which
            // reports the edition of the licence it actually runs under.
            return LicenseEdition.STARTER;
        }

        @Override
        public @NotNull ExtensionFeatureGates getExtensionFeatureGates() {
            // This stub answers every gate with the default value the caller passes in, whatever
            // the key; on the host platform, the answer comes from the gates of the installed
            // licence.
            return (key, defaultValue) -> defaultValue;
        }
    };

    private final @NotNull String clientId;
    private final @NotNull PrintStream out;
    private final @NotNull MetricRegistry metricRegistry = new MetricRegistry();
    private final @NotNull HostConsumers consumers;
    private final @NotNull List<Supplier<Map<String, HealthComponent>>> healthCallbacks = new CopyOnWriteArrayList<>();
    private final @NotNull BlockingQueue<PublishPacket> received = new LinkedBlockingQueue<>();
    private final @NotNull PublishService publishService = this::publishFromExtension;
    private final @NotNull Object clientLock = new Object();
    private final @NotNull List<PublishOutboundInterceptor> interceptors = new ArrayList<>();
    private volatile @Nullable ClientInitializer initializer;
    private @Nullable ClientInitializer appliedInitializer;
    private @Nullable ExtensionMain extension;

    public LocalHost(final @NotNull String clientId, final @NotNull PrintStream out) {
        this.clientId = clientId;
        this.out = out;
        consumers = new HostConsumers(out);
        register();
    }

    private void register() {
        Services.register(metricRegistry, publishService, registered -> initializer = registered);
        Builders.register(HostPublish.Builder::new);
        EnterpriseServices.register(consumers);
        PlatformServices.register(() -> LICENSE, healthCallbacks::add);
    }

    /** Loads the extension named in META-INF/services and starts it; returns why it refused to start, or null. */
    public synchronized @Nullable String start(final @NotNull Path extensionHome) {
        if (extension != null) {
            throw new IllegalStateException("the extension is already started");
        }
        register();
        final ExtensionMain main = ServiceLoader.load(ExtensionMain.class).findFirst().orElseThrow(() ->
                new IllegalStateException("no " + ExtensionMain.class.getName() + " is named in META-INF/services"));
        final File home = extensionHome.toAbsolutePath().toFile();
        final AtomicReference<String> prevented = new AtomicReference<>();
        main.extensionStart(() -> () -> home, reason -> prevented.set(reason == null ? "(no reason given)" : reason));
        if (prevented.get() == null) {
            extension = main;
        }
        return prevented.get();
    }

    /** Stops the started extension and drops what it registered with the host. */
    public synchronized void stop() {
        final ExtensionMain main = extension;
        extension = null;
        if (main != null) {
            main.extensionStop(new ExtensionStopInput() {}, new ExtensionStopOutput() {});
        }
        initializer = null;
        healthCallbacks.clear();
    }

    /** Publishes as the local client: to the consumers whose filters match, not back to the client. */
    public void publish(final @NotNull Publish publish) {
        consumers.deliver(HostPublish.of(publish));
    }

    /** Every publish delivered to the local client, as it got it (after the interceptors). */
    public @NotNull BlockingQueue<PublishPacket> received() {
        return received;
    }

    public @NotNull MetricRegistry metricRegistry() {
        return metricRegistry;
    }

    /** The components that the health callbacks report now, by name. */
    public @NotNull Map<String, HealthComponent> health() {
        final Map<String, HealthComponent> components = new TreeMap<>();
        healthCallbacks.forEach(callback -> components.putAll(callback.get()));
        return components;
    }

    private @NotNull CompletableFuture<Void> publishFromExtension(final @NotNull Publish publish) {
        try {
            final HostPublish hostPublish = HostPublish.of(publish);
            deliver(hostPublish);
            consumers.deliver(hostPublish);
            return CompletableFuture.completedFuture(null);
        } catch (final RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Delivers to the local client: runs the client initializer if a new one was set, then the interceptors. */
    private void deliver(final @NotNull HostPublish publish) {
        if (!MqttTopicFilter.of("#").matches(MqttTopic.of(publish.getTopic()))) {
            return;
        }
        synchronized (clientLock) {
            final ClientInitializer current = initializer;
            if (current != appliedInitializer) {
                interceptors.clear();
                appliedInitializer = current;
                if (current != null) {
                    initialize(current);
                }
            }
            HostPublish delivered = publish;
            if (!interceptors.isEmpty()) {
                final HostPublish modifiable = publish.modifiable();
                for (final PublishOutboundInterceptor interceptor : interceptors) {
                    try {
                        interceptor.onOutboundPublish(new PublishOutboundInput() {}, () -> modifiable);
                    } catch (final RuntimeException e) {
                        log.error("An outbound publish interceptor failed for client {}", clientId, e);
                    }
                }
                delivered = modifiable.frozen();
            }
            out.println(clientId + " <- " + delivered);
            received.add(delivered);
        }
    }

    private void initialize(final @NotNull ClientInitializer current) {
        final ConnectionInformation connection = () -> MqttVersion.V_5;
        final ClientInformation client = () -> clientId;
        try {
            current.initialize(new InitializerInput() {
                @Override
                public @NotNull ConnectionInformation getConnectionInformation() {
                    return connection;
                }

                @Override
                public @NotNull ClientInformation getClientInformation() {
                    return client;
                }
            }, interceptors::add);
        } catch (final RuntimeException e) {
            log.error("The client initializer failed for client {}", clientId, e);
        }
    }

    private void command(final @NotNull String line) {
        switch (line) {
            case "" -> {
            }
            case "health" -> {
                final Map<String, HealthComponent> components = health();
                if (components.isEmpty()) {
                    out.println("no health components");
                }
                components.forEach((name, component) -> out.println(name + ": " + component));
            }
            case "metrics" -> {
                final Map<String, Long> counts = new TreeMap<>();
                metricRegistry.getCounters().forEach((name, counter) -> counts.put(name, counter.getCount()));
                metricRegistry.getMeters().forEach((name, meter) -> counts.put(name, meter.getCount()));
                if (counts.isEmpty()) {
                    out.println("no counters or meters");
                }
                counts.forEach((name, count) -> out.println(name + " " + count));
            }
            default -> {
                final int space = line.indexOf(' ');
                try {
                    publish(new HostPublish.Builder()
                            .topic(space < 0 ? line : line.substring(0, space))
                            .payload(ByteBuffer.wrap((space < 0 ? "" : line.substring(space + 1)).getBytes(StandardCharsets.UTF_8)))
                            .qos(Qos.AT_LEAST_ONCE)
                            .build());
                } catch (final IllegalArgumentException e) {
                    out.println(e.getMessage());
                }
            }
        }
    }

    /** {@code <extension-home> [<local-client-id>]}: starts the extension, then reads commands from standard input. */
    public static void main(final @NotNull String @NotNull [] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: host.LocalHost <extension-home-folder> [<local-client-id>]");
            System.exit(2);
        }
        final String clientId = args.length > 1 ? args[1] : "local-client";
        final LocalHost host = new LocalHost(clientId, System.out);
        final String prevented = host.start(Path.of(args[0]));
        if (prevented != null) {
            System.out.println("Extension startup prevented: " + prevented);
            System.exit(1);
        }
        System.out.println("Type '<topic> <payload>' to publish as " + clientId + " (QoS 1), 'health', 'metrics' or 'quit'.");
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            host.command(line.trim());
        }
        host.stop();
        System.exit(0);
    }
}
