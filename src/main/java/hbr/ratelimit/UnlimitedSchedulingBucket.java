/*
 * A rate limiter that never limits: consume and tryConsume complete at once, whatever the token
 * count, wait time or executor, and tryConsume always reports success. It keeps no state, so one
 * shared instance serves all callers, and its verbose view delegates to that instance.
 */
package hbr.ratelimit;

import io.github.bucket4j.SchedulingBucket;
import io.github.bucket4j.VerboseResult;
import io.github.bucket4j.VerboseSchedulingBucket;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.NotNull;

public class UnlimitedSchedulingBucket implements SchedulingBucket
{
    public static final @NotNull SchedulingBucket UNLIMITED = new UnlimitedSchedulingBucket();

    @Override
    public @NotNull CompletableFuture<Boolean> tryConsume(final long tokensToConsume, final long maxWaitTime, final @NotNull ScheduledExecutorService executor)
    {
        // The executor is never used; the future is already complete when it is returned.
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public @NotNull CompletableFuture<Void> consume(final long tokensToConsume, final @NotNull ScheduledExecutorService executor)
    {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Gives the answers above with the time of the call; an unlimited bucket has no bandwidth, so
     * the results carry no bucket state.
     */
    @Override
    public @NotNull VerboseSchedulingBucket asVerbose()
    {
        // A new anonymous wrapper is made on every call. It forwards to UNLIMITED rather than
        // this, so the result is the same for any instance.
        return new VerboseSchedulingBucket()
        {
            @Override
            public @NotNull CompletableFuture<VerboseResult<Boolean>> tryConsume(final long tokensToConsume, final long maxWaitTime, final @NotNull ScheduledExecutorService executor)
            {
                return UNLIMITED.tryConsume(tokensToConsume, maxWaitTime, executor).thenApply(value -> new VerboseResult<>(System.nanoTime(), value, null));
            }

            @Override
            public @NotNull CompletableFuture<VerboseResult<Void>> consume(final long tokensToConsume, final @NotNull ScheduledExecutorService executor)
            {
                return UNLIMITED.consume(tokensToConsume, executor).thenApply(value -> new VerboseResult<>(System.nanoTime(), value, null));
            }
        };
    }

}
