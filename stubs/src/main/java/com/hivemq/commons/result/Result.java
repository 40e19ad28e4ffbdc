// Stand-in for the broker maker's commons library: a value or an error.
package com.hivemq.commons.result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Result<T, E> {

    private final @Nullable T value;
    private final @Nullable E error;
    private final boolean success;

    private Result(final @Nullable T value, final @Nullable E error, final boolean success) {
        this.value = value;
        this.error = error;
        this.success = success;
    }

    public static <T, E> @NotNull Result<T, E> success(final @Nullable T value) {
        return new Result<>(value, null, true);
    }

    public static <T, E> @NotNull Result<T, E> failure(final @Nullable E error) {
        return new Result<>(null, error, false);
    }

    public boolean isSuccess() {
        return success;
    }

    public @Nullable T get() {
        if (!success) {
            throw new IllegalStateException("a failed result has no value: " + error);
        }
        return value;
    }

    public @Nullable E getError() {
        return error;
    }
}
