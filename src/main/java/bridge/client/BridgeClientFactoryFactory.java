package bridge.client;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.bridge.metrics.BridgeMetrics;
import app.bridge.metrics.PublishMetrics;
import bridge.log.BridgeMessageLogger;
import bridge.state.StateFlag;
import bridge.tls.TlsFactories;

import org.jetbrains.annotations.Nullable;

/**
 * Dagger factory for BridgeClientFactory. It resolves all five dependencies only when get is
 * called, not at construction.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class BridgeClientFactoryFactory implements Factory<BridgeClientFactory> {
  private final Provider<BridgeMetrics> registryProvider;

  private final Provider<PublishMetrics> interceptorProvider;

  private final Provider<BridgeMessageLogger> settingsProvider;

  private final Provider<TlsFactories> metricsProvider;

  private final Provider<StateFlag> executorProvider;

  // Provider order must match the BridgeClientFactory constructor, or arguments of different
  // meaning would be wired into the wrong fields.
  public BridgeClientFactoryFactory(Provider<BridgeMetrics> registryProvider,
      Provider<PublishMetrics> interceptorProvider, Provider<BridgeMessageLogger> settingsProvider,
      Provider<TlsFactories> metricsProvider, Provider<StateFlag> executorProvider) {
    this.registryProvider = registryProvider;
    this.interceptorProvider = interceptorProvider;
    this.settingsProvider = settingsProvider;
    this.metricsProvider = metricsProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public BridgeClientFactory get() {
    // Every call asks each provider again and builds a new BridgeClientFactory. Any reuse depends
    // on the providers and on the component's scope.
    return newInstance(registryProvider.get(), interceptorProvider.get(), settingsProvider.get(), metricsProvider.get(), executorProvider.get());
  }

  public static BridgeClientFactoryFactory create(Provider<BridgeMetrics> registryProvider,
      Provider<PublishMetrics> interceptorProvider, Provider<BridgeMessageLogger> settingsProvider,
      Provider<TlsFactories> metricsProvider, Provider<StateFlag> executorProvider) {
    return new BridgeClientFactoryFactory(registryProvider, interceptorProvider, settingsProvider, metricsProvider, executorProvider);
  }

  // Builds directly from instances, without providers. The interceptor may be null.
  public static BridgeClientFactory newInstance(BridgeMetrics registry,
      @Nullable PublishMetrics interceptor, BridgeMessageLogger settings, TlsFactories metrics,
      StateFlag executor) {
    return new BridgeClientFactory(registry, interceptor, settings, metrics, executor);
  }
}
