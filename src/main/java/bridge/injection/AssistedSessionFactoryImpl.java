/*
 * Implements AssistedSessionFactory by forwarding each create call, with its name and totals, to a
 * SubscribeMetricsFactory. It also exposes one such implementation to the component through a
 * provider.
 */
package bridge.injection;

import bridge.metrics.SubscribeMetrics;
import bridge.metrics.SubscribeMetricsFactory;
import bridge.metrics.TotalMetrics;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

@DaggerGenerated
public final class AssistedSessionFactoryImpl implements AssistedSessionFactory {
  private final SubscribeMetricsFactory delegateFactory;

  AssistedSessionFactoryImpl(SubscribeMetricsFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public SubscribeMetrics create(String name, TotalMetrics total) {
    return delegateFactory.create(name, total);
  }

  /**
   * Every get() on the returned provider yields this same implementation instance.
   */
  public static Provider<AssistedSessionFactory> createProvider(
      SubscribeMetricsFactory delegateFactory) {
    return InstanceFactory.create(new AssistedSessionFactoryImpl(delegateFactory));
  }
}
