// Stand-in for the host's extension API: the interceptors of one local client.
package com.hivemq.extension.sdk.api.client;

import com.hivemq.extension.sdk.api.interceptor.publish.PublishOutboundInterceptor;

import org.jetbrains.annotations.NotNull;

public interface ClientContext {

    void addPublishOutboundInterceptor(@NotNull PublishOutboundInterceptor interceptor);
}
