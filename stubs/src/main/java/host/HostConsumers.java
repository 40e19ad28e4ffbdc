// Stand-in for the host's consumer service: consumers kept by name, each handed the local publishes that its filters match.
package host;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HostConsumers implements ConsumerService {

    private static final @NotNull Logger log = LoggerFactory.getLogger(HostConsumers.class);

    private final @NotNull PrintStream out;
    private final @NotNull Map<String, Registered> consumers = new ConcurrentHashMap<>();

    HostConsumers(final @NotNull PrintStream out) {
        this.out = out;
    }

    @Override
    public @NotNull CompletableFuture<Void> registerConsumer(
            final @NotNull String name,
            final @NotNull ConsumerOptions options,
            final @NotNull Supplier<MessageConsumer> supplier) {
        try {
            final List<MqttTopicFilter> filters = options.getTopicFilters().stream().map(MqttTopicFilter::of).toList();
            synchronized (consumers) {
                if (consumers.containsKey(name)) {
                    throw new IllegalStateException("a consumer named '" + name + "' is already registered");
                }
                final MessageConsumer consumer = Objects.requireNonNull(supplier.get(), "the supplier gave no consumer");
                consumers.put(name, new Registered(name, filters, consumer));
            }
            return CompletableFuture.completedFuture(null);
        } catch (final RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public @NotNull CompletableFuture<Void> removeConsumer(final @NotNull String name) {
        final Registered removed = consumers.remove(name);
        if (removed != null) {
            removed.executor.shutdown();
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Hands the publish to every consumer whose filters match its topic (in order, per consumer). */
    void deliver(final @NotNull HostPublish publish) {
        final MqttTopic topic = MqttTopic.of(publish.getTopic());
        for (final Registered registered : consumers.values()) {
            if (registered.filters.stream().anyMatch(filter -> filter.matches(topic))) {
                try {
                    registered.executor.execute(() -> registered.consume(publish));
                } catch (final RejectedExecutionException removedMeanwhile) {
                    // the consumer was removed while the publish was handed on
                }
            }
        }
    }

    private final class Registered {

        private final @NotNull String name;
        private final @NotNull List<MqttTopicFilter> filters;
        private final @NotNull MessageConsumer consumer;
        private final @NotNull ExecutorService executor;

        private Registered(final @NotNull String name, final @NotNull List<MqttTopicFilter> filters, final @NotNull MessageConsumer consumer) {
            this.name = name;
            this.filters = filters;
            this.consumer = consumer;
            executor = Executors.newSingleThreadExecutor(task -> {
                final Thread thread = new Thread(task, "consumer-" + name);
                thread.setDaemon(true);
                return thread;
            });
        }

        private void consume(final @NotNull HostPublish publish) {
            final Delivery delivery = new Delivery(name, publish);
            try {
                consumer.consume(() -> publish, delivery);
            } catch (final RuntimeException e) {
                log.error("Consumer {} failed on a publish to '{}'", name, publish.getTopic(), e);
                delivery.cancelConsumption();
                delivery.resume();
            }
            if (!delivery.async) {
                delivery.resume();
            }
        }
    }

    /** One publish handed to one consumer: it ends when consume() returns, or at resume() after async(). */
    private final class Delivery implements ConsumerOutput, Async<ConsumerOutput> {

        private final @NotNull String consumerName;
        private final @NotNull HostPublish publish;
        private final @NotNull AtomicBoolean ended = new AtomicBoolean();
        private volatile boolean async;
        private volatile boolean cancelled;

        private Delivery(final @NotNull String consumerName, final @NotNull HostPublish publish) {
            this.consumerName = consumerName;
            this.publish = publish;
        }

        @Override
        public @NotNull Async<ConsumerOutput> async() {
            async = true;
            return this;
        }

        @Override
        public void cancelConsumption() {
            cancelled = true;
        }

        @Override
        public void resume() {
            if (ended.compareAndSet(false, true) && cancelled) {
                out.println("consumer " + consumerName + " left " + publish.getTopic() + " unconsumed");
            }
        }
    }
}
