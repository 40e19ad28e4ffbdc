package hbr.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces each ${NAME} in a configured value with the environment variable NAME.
 */
public final class EnvVariableResolver {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(EnvVariableResolver.class);
    private static final @NotNull Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private EnvVariableResolver() {
    }

    /**
     * Text without placeholders comes back unchanged. Null when the value is null or a named
     * variable is not set, which is logged as an error.
     */
    public static @Nullable String resolve(final @Nullable String value) {
        if (value == null) {
            return null;
        }
        final Matcher matcher = PLACEHOLDER.matcher(value);
        final StringBuilder resolved = new StringBuilder();
        while (matcher.find()) {
            final String variable = System.getenv(matcher.group(1));
            if (variable == null) {
                LOG.error("Bridge Extension: Environment variable '{}' used in the configuration value '{}' is not set.", matcher.group(1), value);
                return null;
            }
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(variable));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }
}
