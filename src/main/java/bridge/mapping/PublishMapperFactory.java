/*
 * Builds PublishMapper objects by passing its stored PublishBuilder provider into the mapper's
 * constructor, so the mapper can draw a new builder for each message.
 */
package bridge.mapping;

import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class PublishMapperFactory implements Factory<PublishMapper> {
  private final Provider<PublishBuilder> publishBuilderProvider;

  public PublishMapperFactory(Provider<PublishBuilder> publishBuilderProvider) {
    this.publishBuilderProvider = publishBuilderProvider;
  }

  @Override
  public PublishMapper get() {
    // Nothing is cached here: each call to get() constructs a separate PublishMapper around the
    // same provider.
    return newInstance(publishBuilderProvider);
  }

  public static PublishMapperFactory create(
      Provider<PublishBuilder> publishBuilderProvider) {
    return new PublishMapperFactory(publishBuilderProvider);
  }

  public static PublishMapper newInstance(
      javax.inject.Provider<PublishBuilder> publishBuilderProvider) {
    return new PublishMapper(publishBuilderProvider);
  }
}
