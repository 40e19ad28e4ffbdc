/*
 * Dagger factory that asks BucketModule for a bucket4j LocalBucketBuilder on every get().
 */
package bridge.injection;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.github.bucket4j.local.LocalBucketBuilder;

/**
 * Empty scope metadata marks the binding as unscoped, so nothing is cached and each injection gets
 * a fresh builder.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class BucketBuilderFactory implements Factory<LocalBucketBuilder> {
  private final BucketModule module;

  public BucketBuilderFactory(BucketModule module) {
    this.module = module;
  }

  @Override
  public LocalBucketBuilder get() {
    return provideBucketBuilder(module);
  }

  public static BucketBuilderFactory create(BucketModule module) {
    return new BucketBuilderFactory(module);
  }

  public static LocalBucketBuilder provideBucketBuilder(BucketModule instance) {
    // Throws if the module returns null, since the binding is not declared nullable.
    return Preconditions.checkNotNullFromProvides(instance.provideBucketBuilder());
  }
}
