/*
 * Builds TotalMetrics by pulling a MetricRegistry from its provider and passing it to the
 * constructor.
 */
package bridge.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class TotalMetricsFactory implements Factory<TotalMetrics> {
  private final Provider<MetricRegistry> registryProvider;

  public TotalMetricsFactory(Provider<MetricRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  @Override
  public TotalMetrics get() {
    // Each get() asks the provider for a registry and constructs a new TotalMetrics. Because the
    // counters are looked up by name, instances built on one registry share counters.
    return newInstance(registryProvider.get());
  }

  public static TotalMetricsFactory create(Provider<MetricRegistry> registryProvider) {
    return new TotalMetricsFactory(registryProvider);
  }

  public static TotalMetrics newInstance(MetricRegistry registry) {
    return new TotalMetrics(registry);
  }
}
