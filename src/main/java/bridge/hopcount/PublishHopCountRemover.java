/*
 * Removes user properties named hmq-bridge-hop-count from each outbound PUBLISH packet before the
 * broker delivers it to a client.
 */
package bridge.hopcount;

import com.hivemq.extension.sdk.api.interceptor.publish.PublishOutboundInterceptor;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundInput;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundOutput;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class PublishHopCountRemover implements PublishOutboundInterceptor {

    @Inject
    public PublishHopCountRemover() {
    }

    @Override
    public void onOutboundPublish(final @NotNull PublishOutboundInput publishOutboundInput, final @NotNull PublishOutboundOutput publishOutboundOutput) {
        // The class holds no fields, so one singleton instance can serve every client's
        // registration without shared mutable state.
        publishOutboundOutput.getPublishPacket().getUserProperties().removeName("hmq-bridge-hop-count");
    }
}
