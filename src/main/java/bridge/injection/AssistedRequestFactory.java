/*
 * Declares an assisted factory through which callers build a BridgeMetrics from a name and a
 * TotalMetrics they supply at run time.
 */
package bridge.injection;

import hbr.metrics.BridgeMetrics;
import hbr.metrics.TotalMetrics;

import dagger.assisted.AssistedFactory;

import org.jetbrains.annotations.NotNull;

@AssistedFactory
public interface AssistedRequestFactory {

    @NotNull BridgeMetrics create(@NotNull String name, @NotNull TotalMetrics total);

}
