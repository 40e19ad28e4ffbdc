package bridge.injection;

import hbr.request.RequestMetrics;
import hbr.request.RequestMetricsFactory;
import hbr.request.RequestTotalMetrics;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

@DaggerGenerated
public final class AssistedRequestFactoryImpl implements AssistedRequestFactory {
  private final RequestMetricsFactory delegateFactory;

  AssistedRequestFactoryImpl(RequestMetricsFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public RequestMetrics create(String name, RequestTotalMetrics total) {
    return delegateFactory.newInstance(name, total);
  }

  /**
   * Wraps one instance, so every get() returns the same factory. Each create() still builds a new
   * RequestMetrics through the delegate.
   */
  public static Provider<AssistedRequestFactory> createProvider(
      RequestMetricsFactory delegateFactory) {
    return InstanceFactory.create(new AssistedRequestFactoryImpl(delegateFactory));
  }
}
