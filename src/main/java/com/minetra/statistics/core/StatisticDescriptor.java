/*
 * Describes a statistic by its names, enabled flag, context and a StatisticsConstants.Permission.
 * A single name goes into a fresh one-element list. A passed collection is wrapped in an
 * unmodifiable view rather than copied, so the caller's later edits stay visible through
 * getValues.
 */
package com.minetra.statistics.core;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class StatisticDescriptor {
    private final String context;
    private final boolean enabled;
    private final Collection<String> names;
    private final StatisticsConstants.Permission permission;

    StatisticDescriptor(String name, boolean enabled, String context, StatisticsConstants.Permission permission) {
        final ArrayList<String> names = Lists.newArrayList();
        names.add(name);
        this.names = Collections.unmodifiableCollection(names);
        this.enabled = enabled;
        this.context = context;
        this.permission = permission;
    }

    /**
     * names must not be null, because Collections.unmodifiableCollection throws
     * NullPointerException on null.
     */
    StatisticDescriptor(Collection<String> names, boolean enabled, String context, StatisticsConstants.Permission permission) {
        this.names = Collections.unmodifiableCollection(names);
        this.enabled = enabled;
        this.context = context;
        this.permission = permission;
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

    /**
     * Returned exactly as passed to the constructor; null is not rejected.
     */
    public StatisticsConstants.Permission getPermission() {
        return permission;
    }
}
