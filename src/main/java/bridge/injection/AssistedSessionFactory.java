/*
 * Declares an assisted factory through which callers build a SubscribeMetrics from a name and a
 * TotalMetrics they supply at run time.
 */
package bridge.injection;

import bridge.metrics.SubscribeMetrics;
import bridge.metrics.TotalMetrics;

import dagger.assisted.AssistedFactory;

import org.jetbrains.annotations.NotNull;

@AssistedFactory
public interface AssistedSessionFactory {

    @NotNull SubscribeMetrics create(@NotNull String name, @NotNull TotalMetrics total);

}
