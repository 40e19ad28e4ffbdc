/*
 * Counts bridge connection events and loop-prevention drops in a shared metric registry. Each
 * record method bumps a registry-wide total counter, held in a field since construction, and then
 * a per-bridge counter whose name is built by putting the bridge name, and for connection events
 * the client ID, into a name template. The registry returns the counter already registered under a
 * name or registers a new one, so repeated calls with the same bridge and client keep incrementing
 * one counter.
 */
package app.bridge.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import hbr.errors.BridgeErrorMetrics;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

/**
 * Registry of bridge extension metrics.
 */
@Singleton
public class BridgeMetrics implements BridgeErrorMetrics {

    @NotNull
    private final MetricRegistry registry;
    @NotNull
    private final Counter connectCount;
    @NotNull
    private final Counter disconnectCount;
    @NotNull
    private final Counter connectFailedCount;
    @NotNull
    private final Counter loopPreventionDropCount;

    @Inject
    public BridgeMetrics(@NotNull MetricRegistry registry) {
        this.registry = registry;
        // The four totals are registered up front, so they show up in the registry with a count of
        // zero before any event is recorded.
        this.connectCount = registry.counter("com.hivemq.bridge-extension.total.connect.count");
        this.connectFailedCount = registry.counter("com.hivemq.bridge-extension.total.connect-failed.count");
        this.disconnectCount = registry.counter("com.hivemq.bridge-extension.total.disconnect.count");
        this.loopPreventionDropCount = registry.counter("com.hivemq.bridge-extension.total.loop-prevention.publish-dropped.count");
    }

    public void recordConnect(@NotNull String bridgeName, @NotNull String clientId) {
        connectCount.inc();
        // The name is rebuilt on every call. For example, bridge "b1" and client "c1" increment
        // "com.hivemq.bridge-extension.b1.c1.connect.count".
        registry.counter("com.hivemq.bridge-extension.[bridge-name].[client-id].connect.count".replace("[bridge-name]", bridgeName).replace("[client-id]", clientId)).inc();
    }

    public void recordConnectFailed(@NotNull String bridgeName, @NotNull String clientId) {
        connectFailedCount.inc();
        registry.counter("com.hivemq.bridge-extension.[bridge-name].[client-id].connect-failed.count".replace("[bridge-name]", bridgeName).replace("[client-id]", clientId)).inc();
    }

    public void recordDisconnect(@NotNull String bridgeName, @NotNull String clientId) {
        disconnectCount.inc();
        registry.counter("com.hivemq.bridge-extension.[bridge-name].[client-id].disconnect.count".replace("[bridge-name]", bridgeName).replace("[client-id]", clientId)).inc();
    }

    public void recordLoopPreventionDrop(@NotNull String bridgeName) {
        loopPreventionDropCount.inc();
        // Drops are counted per bridge only, without a client segment, since the forwarder reports
        // only the bridge name.
        registry.counter("com.hivemq.bridge-extension.[bridge-name].loop-prevention.publish-dropped.count".replace("[bridge-name]", bridgeName)).inc();
    }
}
