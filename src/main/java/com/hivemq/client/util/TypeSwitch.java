/*
 * Runs the handler for the first type that matches a value, in a fluent chain. when() wraps a
 * non-null value in Default and maps null to the shared Never. On Default, each is() runs its
 * consumer only if the value is an instance of the class, then returns Never so that later
 * branches do nothing.
 */
package com.hivemq.client.util;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeSwitch<T> {

    static <T> @NotNull TypeSwitch<T> never() {
        //noinspection unchecked
        return (TypeSwitch<T>) Never.INSTANCE;
    }

    /**
     * A null value goes straight to Never, so no branch runs for it.
     */
    static <T> @NotNull TypeSwitch<T> when(@Nullable final T t) {
        return t == null ? never() : new Default<>(t);
    }

    <I extends T> @NotNull TypeSwitch<T> is(final @NotNull Class<I> c, final @NotNull Consumer<I> consumer);

    class Never implements TypeSwitch<Object> {

        static final @NotNull Never INSTANCE = new Never();

        private Never() {
        }

        @Override
        public @NotNull <I> Never is(
                final @NotNull Class<I> c,
                final @NotNull Consumer<I> consumer
        ) {
            return this;
        }
    }

    class Default<T> implements TypeSwitch<T> {

        private final @Nullable T t;

        Default(final @Nullable T t) {
            this.t = t;
        }

        @Override
        public @NotNull <I extends T> TypeSwitch<T> is(
                final @NotNull Class<I> c,
                final @NotNull Consumer<I> consumer
        ) {

            // The first match wins: when("x").is(CharSequence.class, a).is(String.class, b) runs
            // only a, because a hit returns the no-op Never.
            if (c.isInstance(t)) {
                //noinspection unchecked
                consumer.accept((I) t);
                return never();
            }

            return this;
        }
    }
}
