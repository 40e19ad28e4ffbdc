// Stand-in for the host's extension API: which local publishes a consumer gets (its topic filters).
package com.hivemq.extension.sdk.api.services.consumer.options;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ConsumerOptions {

    private final @NotNull List<String> topicFilters;

    private ConsumerOptions(final @NotNull List<String> topicFilters) {
        this.topicFilters = topicFilters;
    }

    public @NotNull List<String> getTopicFilters() {
        return topicFilters;
    }

    @Override
    public @NotNull String toString() {
        return "ConsumerOptions" + topicFilters;
    }

    public static final class Builder {

        private @NotNull List<String> topicFilters = List.of();

        public @NotNull Builder topicFilters(final @NotNull String... filters) {
            topicFilters = List.of(filters);
            return this;
        }

        public @NotNull ConsumerOptions build() {
            if (topicFilters.isEmpty()) {
                throw new IllegalStateException("consumer options need at least one topic filter");
            }
            return new ConsumerOptions(topicFilters);
        }
    }
}
