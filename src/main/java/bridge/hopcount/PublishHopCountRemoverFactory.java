/*
 * Dagger factory for PublishHopCountRemover. get, createRemover and newRemover each build a new
 * remover through the no-argument constructor. create hands out one factory instance kept in a
 * nested holder class. Singleton reuse is left to the component, as recorded in the scope
 * metadata.
 */
package bridge.hopcount;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class PublishHopCountRemoverFactory implements Factory<PublishHopCountRemover> {
  @Override
  public PublishHopCountRemover get() {
    return createRemover();
  }

  public PublishHopCountRemover createRemover() {
    return newRemover();
  }

  public static PublishHopCountRemoverFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PublishHopCountRemover newRemover() {
    return new PublishHopCountRemover();
  }

  /**
   * Initialization-on-demand holder: the JVM creates INSTANCE when create() first touches this
   * class, and class loading makes that one-time setup thread-safe.
   */
  private static final class InstanceHolder {
    static final PublishHopCountRemoverFactory INSTANCE = new PublishHopCountRemoverFactory();
  }
}
