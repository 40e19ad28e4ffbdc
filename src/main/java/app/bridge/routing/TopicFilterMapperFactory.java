/*
 * Supplies TopicFilterMapper instances for dependency injection. create returns one factory
 * instance shared through InstanceHolder, while get and newInstance build a new mapper with the
 * no-argument constructor on each call.
 */
package app.bridge.routing;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TopicFilterMapperFactory implements Factory<TopicFilterMapper> {
  @Override
  public TopicFilterMapper get() {
    return newInstance();
  }

  public static TopicFilterMapperFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TopicFilterMapper newInstance() {
    return new TopicFilterMapper();
  }

  // The class loader initializes INSTANCE once, on the first call to create, without explicit
  // locking.
  private static final class InstanceHolder {
    static final TopicFilterMapperFactory INSTANCE = new TopicFilterMapperFactory();
  }
}
