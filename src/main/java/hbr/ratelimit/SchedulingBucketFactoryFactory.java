/*
 * Supplies SchedulingBucketFactory to dependency injection, handing it the LocalBucketBuilder
 * provider itself rather than a built instance.
 */
package hbr.ratelimit;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.github.bucket4j.local.LocalBucketBuilder;

/**
 * The scope is only recorded here; get() builds a new SchedulingBucketFactory on every call.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class SchedulingBucketFactoryFactory implements Factory<SchedulingBucketFactory> {
  private final Provider<LocalBucketBuilder> bucketBuilderProvider;

  public SchedulingBucketFactoryFactory(Provider<LocalBucketBuilder> bucketBuilderProvider) {
    this.bucketBuilderProvider = bucketBuilderProvider;
  }

  @Override
  public SchedulingBucketFactory get() {
    // The provider is passed on unresolved, so a builder is obtained each time the factory creates
    // a bucket rather than once here.
    return newInstance(bucketBuilderProvider);
  }

  public static SchedulingBucketFactoryFactory create(Provider<LocalBucketBuilder> bucketBuilderProvider) {
    return new SchedulingBucketFactoryFactory(bucketBuilderProvider);
  }

  public static SchedulingBucketFactory newInstance(javax.inject.Provider<LocalBucketBuilder> bucketBuilderProvider) {
    return new SchedulingBucketFactory(bucketBuilderProvider);
  }
}
