/*
 * Decides from environment variables whether publish metrics exist, and supplies a single
 * StateFlag. provideAnalyticsMetrics reads the enable switch first and only then asks
 * normalizedMessageSize for the size. The size variable is therefore never read while metrics are
 * off.
 */
package bridge.injection;

import com.codahale.metrics.MetricRegistry;

import app.bridge.metrics.PublishMetrics;
import bridge.state.StateFlag;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Module
public class AnalyticsModule {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(AnalyticsModule.class);

    @Provides
    @Singleton
    public @NotNull StateFlag provideStopFlag() {
        return new StateFlag();
    }

    @Provides
    @Singleton
    public @Nullable PublishMetrics provideAnalyticsMetrics(final @NotNull MetricRegistry registry) {
        final var value = System.getenv().get("HIVEMQ_INTERNAL_ANALYTIC_METRICS");

        // An unset or blank value, or exactly "false", turns metrics off without any log line and
        // yields null instead of a PublishMetrics.
        if ((value == null) || value.isBlank() || "false".equals(value)) {
            return null;
        }

        // Matching is exact and case-sensitive, so "TRUE" or " true" is logged as an error and
        // also yields null.
        if (!"true".equals(value)) {
            logger.error("{}: Environment variable {} with value '{}' could not be parsed to 'true'.", "HiveMQ Enterprise Bridge Extension", "HIVEMQ_INTERNAL_ANALYTIC_METRICS", value);
            return null;
        }

        final var normalizedMessageSize = normalizedMessageSize();

        logger.info("{}: Internal Analytic Metrics are enabled with normalized message size of '{}' bytes.", "HiveMQ Enterprise Bridge Extension", normalizedMessageSize);

        return new PublishMetrics(registry, normalizedMessageSize);
    }

    /**
     * Returns the size in bytes, falling back to 5120 when the variable is unset, blank or not a
     * valid long.
     */
    private long normalizedMessageSize() {
        final var value = System.getenv().get("HIVEMQ_INTERNAL_NORMALIZED_MESSAGE_SIZE_IN_BYTES");

        if ((value == null) || value.isBlank()) {
            logger.debug("{}: Environment variable {} was not set, using the default of '{}' instead.", "HiveMQ Enterprise Bridge Extension", "HIVEMQ_INTERNAL_NORMALIZED_MESSAGE_SIZE_IN_BYTES", 5120L);
            return 5120L;
        }

        try {
            // Long.parseLong does not trim, so " 2048" fails here and yields the default.
            final var normalizedMessageSize = Long.parseLong(value);
            // Clamps to at least 1: "2048" gives 2048, while "0" or "-7" gives 1.
            return Math.max(normalizedMessageSize, 1L);
        } catch (final NumberFormatException ignored) {
            logger.error("{}: Environment variable {} with value '{}' could not be parsed to long, using the default of '{}' instead.", "HiveMQ Enterprise Bridge Extension", "HIVEMQ_INTERNAL_NORMALIZED_MESSAGE_SIZE_IN_BYTES", value, 5120L);
            return 5120L;
        }
    }

}
