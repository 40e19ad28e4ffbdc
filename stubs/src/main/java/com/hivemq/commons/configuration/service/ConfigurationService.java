// Stand-in for the broker maker's commons library: reads an XML configuration file (JAXB), validates and transforms it.
package com.hivemq.commons.configuration.service;

import com.hivemq.commons.result.Result;
import com.hivemq.commons.result.VoidResult;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXParseException;

public final class ConfigurationService<T> {

    private final @NotNull Builder<?, T> settings;

    private ConfigurationService(final @NotNull Builder<?, T> settings) {
        this.settings = settings;
    }

    public static <S, T> @NotNull Builder<S, T> builder(final @NotNull Class<S> sourceType, final @NotNull Class<T> targetType) {
        return new Builder<>(sourceType);
    }

    /**
     * Reads, validates and transforms the configuration once. A failure completes the future
     * exceptionally with an IllegalStateException whose message is the readable reason.
     */
    public @NotNull CompletableFuture<T> start() {
        try {
            return CompletableFuture.completedFuture(load(settings));
        } catch (final Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static <S, T> @Nullable T load(final @NotNull Builder<S, T> b) {
        final Path path = b.configPathSupplier.get();
        final S source = read(b, path);
        if (b.validator != null) {
            final VoidResult valid = b.validator.validate(source);
            if (!valid.isSuccess()) {
                throw new IllegalStateException(b.name + ": the configuration is not valid because " + valid.getError());
            }
        }
        final Result<T, ?> result = b.transformer.apply(source);
        if (!result.isSuccess()) {
            throw new IllegalStateException(b.name + ": the configuration is not valid because " + result.getError());
        }
        return result.get();
    }

    private static <S> @NotNull S read(final @NotNull Builder<S, ?> b, final @Nullable Path path) {
        final String cannotRead = b.name + ": cannot read the configuration file " + path + " because ";
        if (path == null || !Files.exists(path)) {
            throw new IllegalStateException(cannotRead + "it does not exist");
        }
        if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
            throw new IllegalStateException(cannotRead + "it is not a readable file");
        }
        try {
            final Object read = JAXBContext.newInstance(b.sourceType).createUnmarshaller().unmarshal(path.toFile());
            if (!b.sourceType.isInstance(read)) {
                throw new IllegalStateException(cannotRead + "its root element does not describe a " + b.sourceType.getSimpleName());
            }
            return b.sourceType.cast(read);
        } catch (final JAXBException e) {
            final Throwable cause = e.getLinkedException();
            final String linked = cause instanceof SAXParseException ? "line " + ((SAXParseException) cause).getLineNumber()
                    + ", column " + ((SAXParseException) cause).getColumnNumber() + ": " + cause.getMessage()
                    : cause == null ? null : cause.getMessage();
            final String reason = e.getMessage() == null ? linked : linked == null ? e.getMessage() : e.getMessage() + ": " + linked;
            throw new IllegalStateException(cannotRead + "it is not a valid configuration: " + reason, e);
        }
    }

    public static final class Builder<S, T> {

        private final @NotNull Class<S> sourceType;
        private @NotNull String name = "configuration";
        private @Nullable ConfigurationValidator validator;
        private @Nullable Supplier<Path> configPathSupplier;
        private @Nullable Function<S, Result<T, ?>> transformer;

        private Builder(final @NotNull Class<S> sourceType) {
            this.sourceType = sourceType;
        }

        public @NotNull Builder<S, T> name(final @NotNull String name) {
            this.name = name;
            return this;
        }

        public @NotNull Builder<S, T> validator(final @NotNull ConfigurationValidator validator) {
            this.validator = validator;
            return this;
        }

        public @NotNull Builder<S, T> configPathSupplier(final @NotNull Supplier<Path> configPathSupplier) {
            this.configPathSupplier = configPathSupplier;
            return this;
        }

        public @NotNull Builder<S, T> transformer(final @NotNull Function<S, Result<T, ?>> transformer) {
            this.transformer = transformer;
            return this;
        }

        public @NotNull ConfigurationService<T> build() {
            Objects.requireNonNull(configPathSupplier, "configPathSupplier");
            Objects.requireNonNull(transformer, "transformer");
            return new ConfigurationService<>(this);
        }
    }
}
