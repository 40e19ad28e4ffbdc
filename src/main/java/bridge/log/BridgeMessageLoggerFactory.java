/*
 * Dagger factory for BridgeMessageLogger. It holds a provider of the bridge configuration. Each
 * get or createLogger call pulls a configuration from that provider and builds a fresh logger
 * through newInstance. Singleton reuse is applied outside this class, as recorded in the scope
 * metadata.
 */
package bridge.log;

import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class BridgeMessageLoggerFactory implements Factory<BridgeMessageLogger> {
  private final Provider<BridgeExtensionConfigEntity> entityProvider;

  public BridgeMessageLoggerFactory(Provider<BridgeExtensionConfigEntity> entityProvider) {
    this.entityProvider = entityProvider;
  }

  @Override
  public BridgeMessageLogger get() {
    return createLogger();
  }

  public BridgeMessageLogger createLogger() {
    // The provider is queried on every call, so each new logger receives whatever configuration
    // instance the provider returns at that moment.
    return newInstance(this.entityProvider.get());
  }

  public static BridgeMessageLoggerFactory create(
      Provider<BridgeExtensionConfigEntity> entityProvider) {
    return new BridgeMessageLoggerFactory(entityProvider);
  }

  public static BridgeMessageLogger newInstance(BridgeExtensionConfigEntity entity) {
    return new BridgeMessageLogger(entity);
  }
}
