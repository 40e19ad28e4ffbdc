/*
 * Supplies BridgeMetrics instances to the dependency-injection graph. get takes a MetricRegistry
 * from the provider and hands it to newInstance, which only calls the constructor. The singleton
 * scope appears only as metadata, so get does no caching: each call builds a new BridgeMetrics.
 */
package app.bridge.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BridgeMetricsFactory implements Factory<BridgeMetrics> {
  private final Provider<MetricRegistry> registryProvider;

  public BridgeMetricsFactory(Provider<MetricRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  @Override
  public BridgeMetrics get() {
    return newInstance(registryProvider.get());
  }

  public static BridgeMetricsFactory create(Provider<MetricRegistry> registryProvider) {
    return new BridgeMetricsFactory(registryProvider);
  }

  public static BridgeMetrics newInstance(MetricRegistry registry) {
    return new BridgeMetrics(registry);
  }
}
