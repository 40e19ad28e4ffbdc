/*
 * Dagger factory that obtains the StateFlag from AnalyticsModule. The component wraps it in
 * DoubleCheck, so one flag serves the whole component.
 */
package bridge.injection;

import bridge.state.StateFlag;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Singleton metadata marks the binding as scoped, and the component honours this by caching the
 * result.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class StopFlagFactory implements Factory<StateFlag> {
  private final AnalyticsModule module;

  public StopFlagFactory(AnalyticsModule module) {
    this.module = module;
  }

  @Override
  public StateFlag get() {
    return provideStopFlag(module);
  }

  public static StopFlagFactory create(AnalyticsModule module) {
    return new StopFlagFactory(module);
  }

  public static StateFlag provideStopFlag(AnalyticsModule instance) {
    // Throws if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideStopFlag());
  }
}
