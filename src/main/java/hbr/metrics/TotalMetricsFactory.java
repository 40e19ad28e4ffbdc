/*
 * Supplies TotalMetrics to dependency injection by constructing it with a MetricRegistry obtained
 * from the injected provider.
 */
package hbr.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * The Singleton scope is only recorded here. get() itself constructs a new TotalMetrics on every
 * call, so single-instance behaviour depends on how this factory is wrapped.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class TotalMetricsFactory implements Factory<TotalMetrics> {
  private final Provider<MetricRegistry> metricRegistryProvider;

  public TotalMetricsFactory(Provider<MetricRegistry> metricRegistryProvider) {
    this.metricRegistryProvider = metricRegistryProvider;
  }

  @Override
  public TotalMetrics get() {
    return newInstance(metricRegistryProvider.get());
  }

  public static TotalMetricsFactory create(Provider<MetricRegistry> metricRegistryProvider) {
    return new TotalMetricsFactory(metricRegistryProvider);
  }

  public static TotalMetrics newInstance(MetricRegistry metricRegistry) {
    return new TotalMetrics(metricRegistry);
  }
}
