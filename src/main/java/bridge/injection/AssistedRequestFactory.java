package bridge.injection;

import hbr.request.RequestMetrics;
import hbr.request.RequestTotalMetrics;

import dagger.assisted.AssistedFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Callers pass name and total on each call; the metric registry comes from the component.
 */
@AssistedFactory
public interface AssistedRequestFactory {

    @NotNull RequestMetrics create(@NotNull String name, @NotNull RequestTotalMetrics total);

}
