/*
 * Describes a statistic by one or more names, an enabled flag and a context. The single-name
 * constructor puts the name into a new one-element list. The collection constructor wraps the
 * caller's collection in an unmodifiable view without copying it, so the caller's later edits show
 * through getValues.
 */
package com.minetra.statistics.core;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SimpleStatisticDescriptor {
    private final String context;
    private final boolean enabled;
    private final Collection<String> names;

    SimpleStatisticDescriptor(String name, boolean enabled, String context) {
        final ArrayList<String> names = Lists.newArrayList();
        names.add(name);
        this.names = Collections.unmodifiableCollection(names);
        this.enabled = enabled;
        this.context = context;
    }

    SimpleStatisticDescriptor(Collection<String> names, boolean enabled, String context) {
        this.names = Collections.unmodifiableCollection(names);
        this.enabled = enabled;
        this.context = context;
    }

    public String getContext() {
        return context;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Collection<String> getValues() {
        return names;
    }
}
