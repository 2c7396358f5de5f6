/*
 * Holds the values of one named statistic keyed by context, all of one declared ValueType. They
 * sit in a LinkedHashMap that evicts its oldest entry once its size exceeds the capacity. Every
 * value is checked on entry, and a wrong name or type throws MinetraException. Methods that touch
 * the map after construction lock on it, so concurrent adds, removes and reads do not interleave.
 */
package com.minetra.statistics.core;

import com.minetra.error.MinetraException;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValueContextContainer<T extends MinetraStatisticValueIf> implements Serializable {

    private final String valueName;
    private final LinkedHashMap<String, T> contextValues;
    private final MinetraStatisticValueIf.ValueType valueType;

    ValueContextContainer(String valueName, MinetraStatisticValueIf.ValueType valueType, int capacity) {
        this.valueName = valueName;
        this.valueType = valueType;
        this.contextValues = createBoundedMap(capacity);
    }

    private LinkedHashMap<String, T> createBoundedMap(final int capacity) {
        return new LinkedHashMap<String, T>(capacity) {
            private final int mapCapacity = capacity;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
                // Uses insertion order, so the first-added context is dropped first; with capacity
                // 2, adding contexts a, b, c leaves b and c, and capacity 0 keeps nothing.
                return super.size() > mapCapacity;
            }
        };

    }

    ValueContextContainer(String valueName, MinetraStatisticValueIf.ValueType valueType, Collection<T> values) {
        // Capacity equals the collection size, so every valid member fits; repeated contexts
        // overwrite earlier members instead of adding new ones.
        this(valueName, valueType, values.size());
        for (T value : values) {
            if (value.getName().equals(valueName) && value.getValueType().equals(valueType)) {
                this.contextValues.put(value.getContext(), value);
            } else {
                throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Tried to create value with type not matching decleration");
            }
        }
    }

    public ValueContextContainer(final StatisticsConstants.Info info) {
        this(info.getName(), info.getType(), info.getCapacity());
    }

    String getName() {
        return valueName;
    }

    public void addValue(T value) {
        synchronized (contextValues) {
            // A value whose context is already present is ignored without the name and type check,
            // so the first value for a context stays.
            if (!contextValues.containsKey(value.getContext())) {
                if (value.getName().equals(valueName) && value.getValueType().equals(valueType)) {
                    contextValues.put(value.getContext(), value);
                } else {
                    throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Tried to create value with type not matching decleration");
                }
            }
        }
    }

    void removeValue(MinetraStatisticValueIf value) {
        synchronized (contextValues) {
            contextValues.remove(value.getContext());
        }
    }

    public T getValueForContext(String context) {
        synchronized (contextValues) {
            return contextValues.get(context);
        }
    }

    public Collection<T> getValues() {
        synchronized (contextValues) {

            // The lock covers only the creation of this view; the view reads the live map, so
            // callers iterating it later see subsequent changes.
            return Collections.unmodifiableCollection(contextValues.values());
        }
    }

    public void clear() {
        synchronized (contextValues) {
            this.contextValues.clear();
        }
    }

    boolean isEmpty() {
        synchronized (contextValues) {
            return this.contextValues.isEmpty();
        }
    }

}
