/*
 * Builds the BridgeComponent graph. The Builder collects and null-checks the seven bound
 * instances, build() verifies that each was set and creates fresh module objects, and
 * ComponentImpl wires every binding into providers once, in initialize(). Providers wrapped in
 * DoubleCheck create their object on the first get() and return it from then on. This is how one
 * BridgeMetrics, BridgeClientManager, StateFlag and executor end up shared across the consumer
 * registrar, the subscriber and the BridgeManager.
 */
package bridge.injection;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.intializer.InitializerRegistry;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.bridge.BridgeManager;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;

import bridge.client.BridgeClientFactory;
import bridge.client.BridgeClientFactoryFactory;
import bridge.client.BridgeClientManager;
import bridge.client.BridgeClientManagerFactory;
import bridge.consumer.BridgeConsumerRegistrar;
import bridge.consumer.ConsumerOptionsFactory;
import bridge.consumer.ConsumerOptionsFactory_Factory;
import hbr.id.ClientIdGenerator;
import hbr.id.ClientIdGeneratorFactory;
import bridge.hopcount.HopCountClientInitializer;
import bridge.hopcount.PublishHopCountRemover;
import bridge.hopcount.PublishHopCountRemoverFactory;
import bridge.log.BridgeMessageLogger;
import bridge.log.BridgeMessageLoggerFactory;
import bridge.mapping.PublishMapper;
import bridge.mapping.PublishMapperFactory;
import app.bridge.metrics.BridgeMetrics;
import app.bridge.metrics.BridgeMetricsFactory;
import app.bridge.metrics.PublishMetrics;
import hbr.ratelimit.SchedulingBucketFactory;
import hbr.ratelimit.SchedulingBucketFactoryFactory;
import hbr.metrics.TotalMetrics;
import hbr.metrics.TotalMetricsFactory;
import app.bridge.routing.BridgeSubscriber;
import app.bridge.routing.TopicFilterMapper;
import app.bridge.routing.TopicFilterMapperFactory;
import bridge.state.StateFlag;
import bridge.metrics.SubscribeMetricsFactory;
import bridge.tls.TlsFactories;
import bridge.tls.TlsFactoriesFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.github.bucket4j.local.LocalBucketBuilder;

import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

@DaggerGenerated
public final class DaggerBridgeComponent {
  public static BridgeComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Holds the bound values until build(), and a setter called twice keeps only the last value.
   */
  private static final class Builder implements BridgeComponent.Builder {
    private BridgeExtensionConfigEntity setConfigEntity;

    private ConsumerService setConsumerService;

    private MetricRegistry setMetricRegistry;

    private Path setHomePath;

    private PublishService setPublishService;

    private InitializerRegistry setInitializerRegistry;

    private PlatformHealthService setHealthService;

    @Override
    public Builder setConfigEntity(BridgeExtensionConfigEntity entity) {
      // checkNotNull rejects a null argument at the setter rather than later at build().
      this.setConfigEntity = Preconditions.checkNotNull(entity);
      return this;
    }

    @Override
    public Builder setConsumerService(ConsumerService service) {
      this.setConsumerService = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public Builder setMetricRegistry(MetricRegistry registry) {
      this.setMetricRegistry = Preconditions.checkNotNull(registry);
      return this;
    }

    @Override
    public Builder setHomePath(Path path) {
      this.setHomePath = Preconditions.checkNotNull(path);
      return this;
    }

    @Override
    public Builder setPublishService(PublishService service) {
      this.setPublishService = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public Builder setInitializerRegistry(InitializerRegistry registry) {
      this.setInitializerRegistry = Preconditions.checkNotNull(registry);
      return this;
    }

    @Override
    public Builder setHealthService(PlatformHealthService service) {
      this.setHealthService = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public BridgeComponent build() {
      // Each check throws if its value was never set, naming the missing type. Because the checks
      // run in this order, only the first missing value is reported.
      Preconditions.checkBuilderRequirement(setConfigEntity, BridgeExtensionConfigEntity.class);
      Preconditions.checkBuilderRequirement(setConsumerService, ConsumerService.class);
      Preconditions.checkBuilderRequirement(setMetricRegistry, MetricRegistry.class);
      Preconditions.checkBuilderRequirement(setHomePath, Path.class);
      Preconditions.checkBuilderRequirement(setPublishService, PublishService.class);
      Preconditions.checkBuilderRequirement(setInitializerRegistry, InitializerRegistry.class);
      Preconditions.checkBuilderRequirement(setHealthService, PlatformHealthService.class);
      // The modules are created here rather than bound, so a caller cannot supply its own module
      // objects.
      return new ComponentImpl(new BucketModule(), new PublishBuilderModule(), new AnalyticsModule(), setConfigEntity, setConsumerService, setMetricRegistry, setHomePath, setPublishService, setInitializerRegistry, setHealthService);
    }
  }

  /**
   * Holds the wired graph for one component. The five instances that the factory methods use
   * directly are kept as fields, while the registry and home path live only inside providers.
   */
  private static final class ComponentImpl implements BridgeComponent {
    private final BridgeExtensionConfigEntity setConfigEntity;

    private final ConsumerService setConsumerService;

    private final PublishService setPublishService;

    private final InitializerRegistry setInitializerRegistry;

    private final PlatformHealthService setHealthService;

    private final ComponentImpl componentImpl = this;

    Provider<ConsumerOptionsFactory> consumerOptionsFactoryProvider;

    Provider<MetricRegistry> setMetricRegistryProvider;

    /**
     * This is app.bridge.metrics.BridgeMetrics, a singleton distinct from the
     * hbr.metrics.BridgeMetrics objects that the assisted request factory creates for each name.
     */
    Provider<BridgeMetrics> bridgeMetricsProvider;

    Provider<TotalMetrics> totalMetricsProvider;

    /**
     * Kept as the concrete factory rather than a Provider, because AssistedRequestFactoryImpl
     * calls its newInstance with run-time arguments.
     */
    hbr.metrics.BridgeMetricsFactory bridgeMetricsFactoryProvider;

    Provider<AssistedRequestFactory> assistedRequestFactoryProvider;

    Provider<BridgeExtensionConfigEntity> bridgeExtensionConfigEntityProvider;

    Provider<BridgeMessageLogger> bridgeMessageLoggerProvider;

    Provider<Path> pathProvider;

    Provider<ClientIdGenerator> clientIdGeneratorProvider;

    /**
     * May yield null when analytics metrics are off, and consumers receive that null directly.
     */
    Provider<PublishMetrics> analyticMetricsProvider;

    Provider<TlsFactories> tlsFactoriesProvider;

    Provider<StateFlag> stopFlagProvider;

    Provider<BridgeClientFactory> bridgeClientFactoryProvider;

    Provider<BridgeClientManager> bridgeClientManagerProvider;

    Provider<LocalBucketBuilder> bucketBuilderProvider;

    Provider<SchedulingBucketFactory> schedulingBucketFactoryProvider;

    Provider<ScheduledExecutorService> executorProvider;

    /**
     * Like bridgeMetricsFactoryProvider, this is a concrete factory handed to
     * AssistedSessionFactoryImpl, which calls create with run-time arguments.
     */
    SubscribeMetricsFactory subscribeMetricsFactoryProvider;

    Provider<AssistedSessionFactory> assistedSessionFactoryProvider;

    /**
     * This is bridge.metrics.TotalMetrics, a different type from the hbr.metrics.TotalMetrics
     * behind totalMetricsProvider, though both are built on the same MetricRegistry.
     */
    Provider<bridge.metrics.TotalMetrics> subscribeTotalMetricsProvider;

    Provider<TopicFilterMapper> topicFilterMapperProvider;

    Provider<PublishBuilder> publishBuilderProvider;

    Provider<PublishMapper> publishMapperProvider;

    Provider<PublishHopCountRemover> publishHopCountRemoverProvider;

    ComponentImpl(BucketModule bucketModuleParam,
        PublishBuilderModule publishBuilderModuleParam, AnalyticsModule analyticsModuleParam,
        BridgeExtensionConfigEntity setConfigEntityParam, ConsumerService setConsumerServiceParam,
        MetricRegistry setMetricRegistryParam, Path setHomePathParam,
        PublishService setPublishServiceParam, InitializerRegistry setInitializerRegistryParam,
        PlatformHealthService setHealthServiceParam) {
      this.setConfigEntity = setConfigEntityParam;
      this.setConsumerService = setConsumerServiceParam;
      this.setPublishService = setPublishServiceParam;
      this.setInitializerRegistry = setInitializerRegistryParam;
      this.setHealthService = setHealthServiceParam;
      // initialize() receives every argument again because the registry and home path are not
      // stored as fields.
      initialize(bucketModuleParam, publishBuilderModuleParam, analyticsModuleParam, setConfigEntityParam, setConsumerServiceParam, setMetricRegistryParam, setHomePathParam, setPublishServiceParam, setInitializerRegistryParam, setHealthServiceParam);
    }

    /**
     * Builds a new registrar on each call and feeds it the shared singletons; bridge() calls this
     * once per BridgeManager.
     */
    BridgeConsumerRegistrar bridgeConsumerRegistrar() {
      return new BridgeConsumerRegistrar(setConfigEntity, consumerOptionsFactoryProvider.get(), setConsumerService, bridgeMetricsProvider.get(), totalMetricsProvider.get(), assistedRequestFactoryProvider.get(), bridgeMessageLoggerProvider.get(), bridgeClientManagerProvider.get(), schedulingBucketFactoryProvider.get(), executorProvider.get());
    }

    /**
     * Receives the same BridgeClientManager, BridgeMetrics and StateFlag instances as the
     * registrar and the BridgeManager.
     */
    BridgeSubscriber bridgeSubscriber() {
      return new BridgeSubscriber(setConfigEntity, setPublishService, assistedSessionFactoryProvider.get(), bridgeMetricsProvider.get(), analyticMetricsProvider.get(), subscribeTotalMetricsProvider.get(), bridgeMessageLoggerProvider.get(), topicFilterMapperProvider.get(), bridgeClientManagerProvider.get(), publishMapperProvider.get(), stopFlagProvider.get());
    }

    HopCountClientInitializer hopCountClientInitializer() {
      return new HopCountClientInitializer(setConfigEntity, publishHopCountRemoverProvider.get());
    }

    /**
     * Order matters. Each create() captures the provider objects it is given at that moment, so a
     * provider must be assigned before any line that passes it on. For example, bridgeClientFactoryProvider
     * needs five providers set above it, and bridgeClientManagerProvider needs bridgeClientFactoryProvider.
     */
    private void initialize(final BucketModule bucketModuleParam,
        final PublishBuilderModule publishBuilderModuleParam,
        final AnalyticsModule analyticsModuleParam,
        final BridgeExtensionConfigEntity setConfigEntityParam,
        final ConsumerService setConsumerServiceParam,
        final MetricRegistry setMetricRegistryParam, final Path setHomePathParam,
        final PublishService setPublishServiceParam,
        final InitializerRegistry setInitializerRegistryParam,
        final PlatformHealthService setHealthServiceParam) {
      // DoubleCheck creates the object under a lock on the first get() and returns the cached
      // object afterwards, including a null result.
      this.consumerOptionsFactoryProvider = DoubleCheck.provider(ConsumerOptionsFactory_Factory.create());
      // InstanceFactory wraps the bound object, so every get() returns that same registry.
      this.setMetricRegistryProvider = InstanceFactory.create(setMetricRegistryParam);
      // Both metrics singletons are registered on the one caller-supplied registry.
      this.bridgeMetricsProvider = DoubleCheck.provider(BridgeMetricsFactory.create(setMetricRegistryProvider));
      this.totalMetricsProvider = DoubleCheck.provider(TotalMetricsFactory.create(setMetricRegistryProvider));
      this.bridgeMetricsFactoryProvider = hbr.metrics.BridgeMetricsFactory.create(setMetricRegistryProvider);
      this.assistedRequestFactoryProvider = AssistedRequestFactoryImpl.createProvider(bridgeMetricsFactoryProvider);
      this.bridgeExtensionConfigEntityProvider = InstanceFactory.create(setConfigEntityParam);
      this.bridgeMessageLoggerProvider = DoubleCheck.provider(BridgeMessageLoggerFactory.create(bridgeExtensionConfigEntityProvider));
      this.pathProvider = InstanceFactory.create(setHomePathParam);
      this.clientIdGeneratorProvider = DoubleCheck.provider(ClientIdGeneratorFactory.create(pathProvider));
      // The analytics environment check therefore runs once, on the first get(), and its result is
      // reused whether or not it is null.
      this.analyticMetricsProvider = DoubleCheck.provider(AnalyticsMetricsFactory.create(analyticsModuleParam, setMetricRegistryProvider));
      this.tlsFactoriesProvider = DoubleCheck.provider(TlsFactoriesFactory.create());
      // One StateFlag exists per component, and it reaches the client factory, the subscriber and
      // the BridgeManager, so all three share the same flag object.
      this.stopFlagProvider = DoubleCheck.provider(StopFlagFactory.create(analyticsModuleParam));
      // Not wrapped in DoubleCheck, so this provider does not cache. It receives only providers,
      // not objects, so nothing is created at this point.
      this.bridgeClientFactoryProvider = BridgeClientFactoryFactory.create(bridgeMetricsProvider, analyticMetricsProvider, bridgeMessageLoggerProvider, tlsFactoriesProvider, stopFlagProvider);
      // A singleton manager reused by the registrar, the subscriber and the BridgeManager.
      this.bridgeClientManagerProvider = DoubleCheck.provider(BridgeClientManagerFactory.create(bridgeExtensionConfigEntityProvider, clientIdGeneratorProvider, bridgeMetricsProvider, bridgeClientFactoryProvider));
      this.bucketBuilderProvider = BucketBuilderFactory.create(bucketModuleParam);
      // The scheduling bucket factory is a singleton, but it holds the unscoped builder provider,
      // which yields a fresh builder on each get().
      this.schedulingBucketFactoryProvider = DoubleCheck.provider(SchedulingBucketFactoryFactory.create(bucketBuilderProvider));
      // One executor is shared by the consumer registrar and the BridgeManager.
      this.executorProvider = DoubleCheck.provider(BucketExecutorFactory.create(bucketModuleParam));
      this.subscribeMetricsFactoryProvider = SubscribeMetricsFactory.create(setMetricRegistryProvider);
      this.assistedSessionFactoryProvider = AssistedSessionFactoryImpl.createProvider(subscribeMetricsFactoryProvider);
      this.subscribeTotalMetricsProvider = DoubleCheck.provider(bridge.metrics.TotalMetricsFactory.create(setMetricRegistryProvider));
      this.topicFilterMapperProvider = DoubleCheck.provider(TopicFilterMapperFactory.create());
      // Unscoped, so each get() asks the module for a new publish builder.
      this.publishBuilderProvider = PublishBuilderFactory.create(publishBuilderModuleParam);
      // The mapper is a singleton that holds the unscoped publish builder provider.
      this.publishMapperProvider = DoubleCheck.provider(PublishMapperFactory.create(publishBuilderProvider));
      this.publishHopCountRemoverProvider = DoubleCheck.provider(PublishHopCountRemoverFactory.create());
    }

    /**
     * Arguments evaluate left to right, so the registrar is built before the subscriber, and any
     * singleton first requested there is created at that moment. Each call yields a new
     * BridgeManager with a fresh registrar, subscriber and initializer, all around the shared
     * singletons.
     */
    @Override
    public BridgeManager bridge() {
      return new BridgeManager(setConfigEntity, bridgeConsumerRegistrar(), bridgeSubscriber(), bridgeClientManagerProvider.get(), executorProvider.get(), hopCountClientInitializer(), setInitializerRegistry, stopFlagProvider.get(), setHealthService);
    }
  }
}
