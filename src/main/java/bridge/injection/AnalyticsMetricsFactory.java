/*
 * Adapts AnalyticsModule's publish-metrics method to a Dagger Factory. Each get() pulls the
 * MetricRegistry from its provider and hands it to the module, and the result may be null. The
 * component wraps this factory in DoubleCheck, so the module method runs at most once per
 * component.
 */
package bridge.injection;

import com.codahale.metrics.MetricRegistry;

import app.bridge.metrics.PublishMetrics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.jetbrains.annotations.Nullable;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AnalyticsMetricsFactory implements Factory<PublishMetrics> {
  private final AnalyticsModule module;

  private final Provider<MetricRegistry> metricRegistryProvider;

  public AnalyticsMetricsFactory(AnalyticsModule module,
      Provider<MetricRegistry> metricRegistryProvider) {
    this.module = module;
    this.metricRegistryProvider = metricRegistryProvider;
  }

  @Override
  @Nullable
  public PublishMetrics get() {
    return provideAnalyticsMetrics(module, metricRegistryProvider.get());
  }

  public static AnalyticsMetricsFactory create(AnalyticsModule module,
      Provider<MetricRegistry> metricRegistryProvider) {
    return new AnalyticsMetricsFactory(module, metricRegistryProvider);
  }

  public static @Nullable PublishMetrics provideAnalyticsMetrics(AnalyticsModule instance,
      MetricRegistry registry) {
    // No not-null check is applied here, so a null from the module reaches the caller unchanged.
    return instance.provideAnalyticsMetrics(registry);
  }
}
