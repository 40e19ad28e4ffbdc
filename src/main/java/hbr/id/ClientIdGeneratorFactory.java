/*
 * Builds a ClientIdGenerator from the extension home path that the named provider gives. get()
 * reads the provider and constructs a new generator on every call, so this factory keeps no
 * instance of its own.
 */
package hbr.id;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.nio.file.Path;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class ClientIdGeneratorFactory implements Factory<ClientIdGenerator> {
  private final Provider<Path> extensionHomeProvider;

  public ClientIdGeneratorFactory(Provider<Path> extensionHomeProvider) {
    this.extensionHomeProvider = extensionHomeProvider;
  }

  @Override
  public ClientIdGenerator get() {
    return newInstance(extensionHomeProvider.get());
  }

  public static ClientIdGeneratorFactory create(Provider<Path> extensionHomeProvider) {
    return new ClientIdGeneratorFactory(extensionHomeProvider);
  }

  /**
   * Static entry point that builds a generator straight from a path, without a provider.
   */
  public static ClientIdGenerator newInstance(Path extensionHome) {
    return new ClientIdGenerator(extensionHome);
  }
}
