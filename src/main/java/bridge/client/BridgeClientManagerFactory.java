/*
 * Dagger factory that builds a BridgeClientManager from four providers. create() wraps the
 * providers in a factory. get() pulls one value from each provider and hands them to
 * newInstance(), which calls the manager's constructor with the arguments in the same order.
 */
package bridge.client;

import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;

import hbr.id.ClientIdGenerator;
import app.bridge.metrics.BridgeMetrics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * The annotation records singleton scope, but get() on its own creates a new manager on every
 * call. Sharing one instance depends on whatever wraps this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class BridgeClientManagerFactory implements Factory<BridgeClientManager> {
  private final Provider<BridgeExtensionConfigEntity> configProvider;

  private final Provider<ClientIdGenerator> idGeneratorProvider;

  private final Provider<BridgeMetrics> eventReporterProvider;

  private final Provider<BridgeClientFactory> clientFactoryProvider;

  public BridgeClientManagerFactory(Provider<BridgeExtensionConfigEntity> configProvider,
      Provider<ClientIdGenerator> idGeneratorProvider, Provider<BridgeMetrics> eventReporterProvider,
      Provider<BridgeClientFactory> clientFactoryProvider) {
    this.configProvider = configProvider;
    this.idGeneratorProvider = idGeneratorProvider;
    this.eventReporterProvider = eventReporterProvider;
    this.clientFactoryProvider = clientFactoryProvider;
  }

  @Override
  public BridgeClientManager get() {
    // Each provider is asked again on every call, so each dependency is whatever instance that
    // provider's own scope yields.
    return newInstance(configProvider.get(), idGeneratorProvider.get(), eventReporterProvider.get(), clientFactoryProvider.get());
  }

  public static BridgeClientManagerFactory create(Provider<BridgeExtensionConfigEntity> configProvider,
      Provider<ClientIdGenerator> idGeneratorProvider, Provider<BridgeMetrics> eventReporterProvider,
      Provider<BridgeClientFactory> clientFactoryProvider) {
    return new BridgeClientManagerFactory(configProvider, idGeneratorProvider, eventReporterProvider, clientFactoryProvider);
  }

  /**
   * Static entry point that skips the providers, for use when the four dependencies are already at
   * hand.
   */
  public static BridgeClientManager newInstance(BridgeExtensionConfigEntity config,
      ClientIdGenerator idGenerator, BridgeMetrics eventReporter, BridgeClientFactory clientFactory) {
    return new BridgeClientManager(config, idGenerator, eventReporter, clientFactory);
  }
}
