// Stand-in for the host's extension API: an output handed back later; resume() ends it.
package com.hivemq.extension.sdk.api.async;

public interface Async<T> {

    void resume();
}
