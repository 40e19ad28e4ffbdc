// Stand-in for the broker maker's commons library: success, or a failure with its text.
package com.hivemq.commons.result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VoidResult {

    private static final @NotNull VoidResult SUCCESS = new VoidResult(null);

    private final @Nullable String error;

    private VoidResult(final @Nullable String error) {
        this.error = error;
    }

    public static @NotNull VoidResult success() {
        return SUCCESS;
    }

    public static @NotNull VoidResult failure(final @NotNull String error) {
        return new VoidResult(error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** The failure's text, or null on success. */
    public @Nullable String getError() {
        return error;
    }
}
