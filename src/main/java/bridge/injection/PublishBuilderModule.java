/*
 * Supplies a new publish builder from the extension SDK's Builders each time one is injected,
 * because the binding is unscoped.
 */
package bridge.injection;

import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;

import dagger.Module;
import dagger.Provides;

import org.jetbrains.annotations.NotNull;

@Module
public class PublishBuilderModule {

    @Provides
    public @NotNull PublishBuilder providePublishBuilder() {
        return Builders.publish();
    }

}
