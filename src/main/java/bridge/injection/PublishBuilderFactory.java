/*
 * Dagger factory that returns PublishBuilderModule's publish builder on every get(), without
 * caching it.
 */
package bridge.injection;

import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Empty scope metadata marks the binding as unscoped, so each injection gets its own builder
 * rather than a shared one.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PublishBuilderFactory implements Factory<PublishBuilder> {
  private final PublishBuilderModule module;

  public PublishBuilderFactory(PublishBuilderModule module) {
    this.module = module;
  }

  @Override
  public PublishBuilder get() {
    return providePublishBuilder(module);
  }

  public static PublishBuilderFactory create(PublishBuilderModule module) {
    return new PublishBuilderFactory(module);
  }

  public static PublishBuilder providePublishBuilder(PublishBuilderModule instance) {
    // Throws if the module returns null, since the binding is non-null.
    return Preconditions.checkNotNullFromProvides(instance.providePublishBuilder());
  }
}
