/*
 * JAXB adapter that compiles a configuration string into a regex Pattern. A null value yields
 * null, and invalid syntax throws PatternSyntaxException from Pattern.compile.
 */
package com.hivemq.extensions.bridge.configuration.adapters;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class PatternAdapter extends XmlAdapter<String, Pattern> {

    @Override
    public @Nullable Pattern unmarshal(final @Nullable String value) {
        if (value != null) {
            return Pattern.compile(value);
        }
        return null;
    }

    @Override
    public @Nullable String marshal(final @Nullable Pattern v) {
        throw new RuntimeException("not implemented");
    }
}
