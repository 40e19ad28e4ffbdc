package hbr.errors;

import org.jetbrains.annotations.NotNull;

/**
 * Records messages that a bridge refuses to forward.
 */
public interface BridgeErrorMetrics {

    void recordLoopPreventionDrop(@NotNull String bridgeName);
}
