/*
 * Builds BridgeMetrics objects for dependency injection. The caller supplies the bridge name and
 * the TotalMetrics, and the MetricRegistry comes from the injected provider. The static
 * newInstance lets callers pass all three values directly.
 */
package hbr.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class BridgeMetricsFactory {
  private final Provider<MetricRegistry> metricRegistryProvider;

  public BridgeMetricsFactory(Provider<MetricRegistry> metricRegistryProvider) {
    this.metricRegistryProvider = metricRegistryProvider;
  }

  public BridgeMetrics newInstance(String bridgeName, TotalMetrics totalMetrics) {
    // The provider is asked for a registry each time an instance is created, not once in the
    // constructor.
    return newInstance(bridgeName, totalMetrics, metricRegistryProvider.get());
  }

  public static BridgeMetricsFactory create(Provider<MetricRegistry> metricRegistryProvider) {
    return new BridgeMetricsFactory(metricRegistryProvider);
  }

  public static BridgeMetrics newInstance(String bridgeName, TotalMetrics totalMetrics,
      MetricRegistry metricRegistry) {
    return new BridgeMetrics(bridgeName, totalMetrics, metricRegistry);
  }
}
