/*
 * Dagger factory that obtains the named bucket scheduled executor from BucketModule. The component
 * wraps it in DoubleCheck, so a single executor is shared.
 */
package bridge.injection;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.concurrent.ScheduledExecutorService;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class BucketExecutorFactory implements Factory<ScheduledExecutorService> {
  private final BucketModule module;

  public BucketExecutorFactory(BucketModule module) {
    this.module = module;
  }

  @Override
  public ScheduledExecutorService get() {
    return provideBucketExecutor(module);
  }

  public static BucketExecutorFactory create(BucketModule module) {
    return new BucketExecutorFactory(module);
  }

  public static ScheduledExecutorService provideBucketExecutor(BucketModule instance) {
    // Throws if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideBucketExecutor());
  }
}
