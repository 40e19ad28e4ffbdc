// Stand-in for the host's extension API: sees (and may change) each publish sent to a local client.
package com.hivemq.extension.sdk.api.interceptor.publish;

import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundInput;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishOutboundOutput;

import org.jetbrains.annotations.NotNull;

public interface PublishOutboundInterceptor {

    void onOutboundPublish(@NotNull PublishOutboundInput input, @NotNull PublishOutboundOutput output);
}
