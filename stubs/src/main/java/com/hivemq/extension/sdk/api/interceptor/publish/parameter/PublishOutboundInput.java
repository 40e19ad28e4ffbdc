// Stand-in for the host's extension API: the input of an outbound publish interceptor (nothing the bridge uses).
package com.hivemq.extension.sdk.api.interceptor.publish.parameter;

public interface PublishOutboundInput {
}
