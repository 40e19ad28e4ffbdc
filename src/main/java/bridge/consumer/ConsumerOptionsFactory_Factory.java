/*
 * Supplies ConsumerOptionsFactory instances to the injection framework: create returns one shared
 * factory object from a lazily initialised holder, while get and provide build a new
 * ConsumerOptionsFactory on every call.
 */
package bridge.consumer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ConsumerOptionsFactory_Factory implements Factory<ConsumerOptionsFactory> {
    @Override
    public ConsumerOptionsFactory get() {
        return provide();
    }

    public static ConsumerOptionsFactory_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static ConsumerOptionsFactory provide() {
        return new ConsumerOptionsFactory();
    }

    private static final class InstanceHolder {
        static final ConsumerOptionsFactory_Factory INSTANCE = new ConsumerOptionsFactory_Factory();
    }
}
