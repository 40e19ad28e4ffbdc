/*
 * Creates SubscribeMetrics for assisted injection: callers supply the bridge name and the
 * TotalMetrics instance, and the factory adds a MetricRegistry taken from its provider.
 */
package bridge.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class SubscribeMetricsFactory {
  private final Provider<MetricRegistry> registryProvider;

  public SubscribeMetricsFactory(Provider<MetricRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  public SubscribeMetrics create(String name, TotalMetrics totalMetrics) {
    // The registry provider is queried on every create call, so each SubscribeMetrics receives
    // whatever registry the provider returns at that moment.
    return newInstance(name, totalMetrics, registryProvider.get());
  }

  public static SubscribeMetricsFactory create(Provider<MetricRegistry> registryProvider) {
    return new SubscribeMetricsFactory(registryProvider);
  }

  public static SubscribeMetrics newInstance(String name, TotalMetrics totalMetrics,
      MetricRegistry registry) {
    return new SubscribeMetrics(name, totalMetrics, registry);
  }
}
