package bridge.injection;

import hbr.metrics.BridgeMetrics;
import hbr.metrics.BridgeMetricsFactory;
import hbr.metrics.TotalMetrics;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

@DaggerGenerated
public final class AssistedRequestFactoryImpl implements AssistedRequestFactory {
  private final BridgeMetricsFactory delegateFactory;

  AssistedRequestFactoryImpl(BridgeMetricsFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public BridgeMetrics create(String name, TotalMetrics total) {
    return delegateFactory.newInstance(name, total);
  }

  /**
   * Wraps one instance, so every get() returns the same factory. Each create() still builds a new
   * BridgeMetrics through the delegate.
   */
  public static Provider<AssistedRequestFactory> createProvider(
      BridgeMetricsFactory delegateFactory) {
    return InstanceFactory.create(new AssistedRequestFactoryImpl(delegateFactory));
  }
}
