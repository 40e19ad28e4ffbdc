/*
 * Supplies TlsFactories; the class has no dependencies, so one shared factory instance is kept in
 * a lazily loaded holder class.
 */
package bridge.tls;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class TlsFactoriesFactory implements Factory<TlsFactories> {
    @Override
    public TlsFactories get() {
        // Each get() still returns a new TlsFactories, as newInstance does.
        return newInstance();
    }

    public static TlsFactoriesFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static TlsFactories newInstance() {
        return new TlsFactories();
    }

    private static final class InstanceHolder {
        static final TlsFactoriesFactory INSTANCE = new TlsFactoriesFactory();
    }
}
