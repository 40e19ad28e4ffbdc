// Stand-in for the MQTT client API the bridge calls: an MQTT topic filter (wildcards allowed) and its matching; works over Eclipse Paho.
package com.hivemq.client.mqtt.datatypes;

import org.jetbrains.annotations.NotNull;

/**
 * A text starting with "$share/" is parsed into a {@link MqttSharedTopicFilter}.
 */
public class MqttTopicFilter extends MqttUtf8String {

    /** The filter without a "$share/name/" prefix: the part topics are matched against. */
    private final @NotNull String filter;

    MqttTopicFilter(final @NotNull String text, final @NotNull String filter) {
        super(text, "Topic filter");
        if (filter.isEmpty()) {
            throw new IllegalArgumentException("Topic filter [" + text + "] must be at least one character long.");
        }
        final int offset = text.length() - filter.length();
        for (int i = 0; i < filter.length(); i++) {
            final char c = filter.charAt(i);
            final boolean levelStart = i == 0 || filter.charAt(i - 1) == '/';
            final boolean levelEnd = i == filter.length() - 1 || filter.charAt(i + 1) == '/';
            if (c == '#' && !(levelStart && i == filter.length() - 1)) {
                throw new IllegalArgumentException("Topic filter [" + text + "] contains a misplaced multi level wildcard (#) at index " + (offset + i)
                        + ": it is only allowed as the whole last level.");
            }
            if (c == '+' && !(levelStart && levelEnd)) {
                throw new IllegalArgumentException("Topic filter [" + text + "] contains a misplaced single level wildcard (+) at index " + (offset + i)
                        + ": it is only allowed as a whole level.");
            }
        }
        this.filter = filter;
    }

    public static @NotNull MqttTopicFilter of(final @NotNull String filter) {
        if (filter.startsWith("$share/")) {
            final int slash = filter.indexOf('/', 7);
            return MqttSharedTopicFilter.of(filter.substring(7, slash < 0 ? filter.length() : slash), slash < 0 ? "" : filter.substring(slash + 1));
        }
        return new MqttTopicFilter(filter, filter);
    }

    /**
     * "+" matches one level, "#" the rest including the parent level; a filter starting with a wildcard does not
     * match topics starting with "$".
     */
    public boolean matches(final @NotNull MqttTopic topic) {
        final String t = topic.toString();
        if ((filter.startsWith("+") || filter.startsWith("#")) && t.startsWith("$")) {
            return false;
        }
        final String[] f = filter.split("/", -1);
        final String[] l = t.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) {
                return true;
            }
            if (i >= l.length || !(f[i].equals("+") || f[i].equals(l[i]))) {
                return false;
            }
        }
        return f.length == l.length;
    }
}
