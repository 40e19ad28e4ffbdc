// Stand-in for the broker maker's commons library: checks a read configuration.
package com.hivemq.commons.configuration.service;

import com.hivemq.commons.result.VoidResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigurationValidator {

    @NotNull VoidResult validate(@Nullable Object configuration);
}
