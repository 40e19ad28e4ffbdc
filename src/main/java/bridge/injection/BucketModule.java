/*
 * Supplies the rate-limiting pieces: one shared single-thread scheduler, and a new bucket4j
 * builder for each request.
 */
package bridge.injection;

import dagger.Module;
import dagger.Provides;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.local.LocalBucketBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Module
public class BucketModule {

    @Provides
    @Singleton
    @Named("bucket-executor-service")
    public @NotNull ScheduledExecutorService provideBucketExecutor() {
        // With a single thread, tasks scheduled on this executor run one at a time.
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    public @NotNull LocalBucketBuilder provideBucketBuilder() {
        return Bucket.builder();
    }

}
