/*
 * Supplies BridgeClientFactory instances to the dependency-injection container. Each get pulls one
 * value from every provider and builds a new factory through newInstance, so any sharing of
 * instances depends on how the providers and their callers are set up. The static create method is
 * an alternative to calling the constructor.
 */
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
  // The providers are stored and queried lazily, on each get call rather than at construction.
  private final Provider<BridgeMetrics> bridgeMetricsProvider;

  private final Provider<PublishMetrics> publishMetricsProvider;

  private final Provider<BridgeMessageLogger> messageLoggerProvider;

  private final Provider<TlsFactories> tlsFactoriesProvider;

  private final Provider<StateFlag> stopFlagProvider;

  public BridgeClientFactoryFactory(Provider<BridgeMetrics> bridgeMetricsProvider,
      Provider<PublishMetrics> publishMetricsProvider, Provider<BridgeMessageLogger> messageLoggerProvider,
      Provider<TlsFactories> tlsFactoriesProvider, Provider<StateFlag> stopFlagProvider) {
    this.bridgeMetricsProvider = bridgeMetricsProvider;
    this.publishMetricsProvider = publishMetricsProvider;
    this.messageLoggerProvider = messageLoggerProvider;
    this.tlsFactoriesProvider = tlsFactoriesProvider;
    this.stopFlagProvider = stopFlagProvider;
  }

  @Override
  public BridgeClientFactory get() {
    // Every call builds a new BridgeClientFactory. The providers are asked in constructor-argument
    // order, and a null from the publish metrics provider is passed through.
    return newInstance(bridgeMetricsProvider.get(), publishMetricsProvider.get(), messageLoggerProvider.get(), tlsFactoriesProvider.get(), stopFlagProvider.get());
  }

  // Equivalent to the constructor; it only stores the five providers.
  public static BridgeClientFactoryFactory create(Provider<BridgeMetrics> bridgeMetricsProvider,
      Provider<PublishMetrics> publishMetricsProvider, Provider<BridgeMessageLogger> messageLoggerProvider,
      Provider<TlsFactories> tlsFactoriesProvider, Provider<StateFlag> stopFlagProvider) {
    return new BridgeClientFactoryFactory(bridgeMetricsProvider, publishMetricsProvider, messageLoggerProvider, tlsFactoriesProvider, stopFlagProvider);
  }

  // Builds directly from instances, without providers. The publish metrics may be null.
  public static BridgeClientFactory newInstance(BridgeMetrics bridgeMetrics,
      @Nullable PublishMetrics publishMetrics, BridgeMessageLogger messageLogger, TlsFactories tlsFactories,
      StateFlag stopFlag) {
    return new BridgeClientFactory(bridgeMetrics, publishMetrics, messageLogger, tlsFactories, stopFlag);
  }
}
