/*
 * Declares the injection root that yields a BridgeManager. It is built from the bucket,
 * publish-builder and analytics modules plus seven instances the caller binds through the builder.
 * Types marked singleton are created once per component and shared by everything built from it.
 */
package bridge.injection;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.intializer.InitializerRegistry;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.bridge.BridgeManager;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;

import dagger.BindsInstance;
import dagger.Component;

import java.nio.file.Path;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
@Component(modules = {BucketModule.class, PublishBuilderModule.class, AnalyticsModule.class})
public interface BridgeComponent {

    // Each call constructs a new BridgeManager, but its singleton-scoped parts are the ones the
    // component already holds.
    @NotNull BridgeManager bridge();

    @Component.Builder
    interface Builder {

        /**
         * All seven setters must be called before build(), and the generated builder rejects null
         * arguments and any value left unset.
         */
        @BindsInstance @NotNull Builder setConfigEntity(@NotNull BridgeExtensionConfigEntity entity);
        @BindsInstance @NotNull Builder setConsumerService(@NotNull ConsumerService service);
        @BindsInstance @NotNull Builder setMetricRegistry(@NotNull MetricRegistry registry);
        @BindsInstance @NotNull Builder setHomePath(@Named("extension-home") @NotNull Path path);
        @BindsInstance @NotNull Builder setPublishService(@NotNull PublishService service);
        @BindsInstance @NotNull Builder setInitializerRegistry(@NotNull InitializerRegistry registry);
        @BindsInstance @NotNull Builder setHealthService(@NotNull PlatformHealthService service);

        @NotNull BridgeComponent build();
    }

}
