/*
 * Exposes the fields marked with Statistic on one server's lock manager, server object and buffer
 * pool as a live map from statistic name to value, read and written by reflection. A static
 * initializer builds parallel arrays of name, owning-class position and Field once, plus a
 * name-to-position map. Each instance binds those positions to one server's objects. Every lookup,
 * update, removal and entry goes through getByIndex or putByIndex, so values are never cached.
 * Removing a key resets its statistic to 0 and never shrinks the map.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

final class LocalStatisticsMap extends AbstractMap<String, Number> {
    /**
     * This order must match getStatisticsObjects; the constructor asserts it, and OBJECT_INDEXES
     * relies on it.
     */
    private static final Class<?>[] CLASSES = new Class<?>[] { //
            LockManager.class, //
            LocalServer.class, //
            BufferPool.class };

    /**
     * NAMES, OBJECT_INDEXES and VALUES are parallel arrays indexed by statistic position;
     * OBJECT_INDEXES holds a position in CLASSES and therefore in objects.
     */
    private static final String[] NAMES;
    private static final int[] OBJECT_INDEXES;
    private static final Field[] VALUES;
    /**
     * Maps each statistic name to its position in the parallel arrays; a later field with the same
     * name replaces the earlier mapping.
     */
    private static final Map<String, Integer> INDEXES = new HashMap<String, Integer>();

    static {
        // The first pass only counts annotated fields, to size the arrays.
        int n = 0;
        for (Class<?> clazz : CLASSES) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(Statistic.class)) {
                    n++;
                }
            }
        }

        NAMES = new String[n];
        OBJECT_INDEXES = new int[n];
        VALUES = new Field[n];

        // The position counter runs across all classes, so two statistics in LockManager and three
        // in LocalServer take positions 0-1 and 2-4.
        int index = 0;
        for (int classIndex = 0; classIndex < CLASSES.length; classIndex++) {
            List<Field> fields = new ArrayList<Field>();
            for (Field field : CLASSES[classIndex].getDeclaredFields()) {
                if (field.isAnnotationPresent(Statistic.class)) {
                    fields.add(field);
                }
            }

            // Within each class, fields are ordered by Statistic.order(). Classes keep the order
            // of CLASSES.
            Collections.sort(fields, new Comparator<Field>() {
                // Subtracting the order values sorts ascending, so order 1 comes before order 5.
                public int compare(Field field1, Field field2) {
                    return field1.getAnnotation(Statistic.class).order()
                            - field2.getAnnotation(Statistic.class).order();
                }
            });

            for (Field field : fields) {
                // Needed so that non-public fields can be read and set.
                field.setAccessible(true);

                Statistic statistic = field.getAnnotation(Statistic.class);
                String name = statistic.name();

                NAMES[index] = name;
                OBJECT_INDEXES[index] = classIndex;
                VALUES[index] = field;

                INDEXES.put(name, index);
                index++;
            }
        }
    }

    private final class LocalStatisticsEntrySet extends AbstractSet<Map.Entry<String, Number>> {
        public Iterator<Map.Entry<String, Number>> iterator() {
            return new LocalStatisticsEntrySetIterator();
        }

        public int size() {
            // The size counts distinct names, not fields.
            return INDEXES.size();
        }

        /**
         * Delegates to put: an unknown key changes nothing and yields false.
         */
        public boolean add(Map.Entry<String, Number> entry) {
            // For a known key put returns the boxed previous value, so this yields true; an
            // unknown key gives null and false.
            Long oldValue = put(entry.getKey(), entry.getValue());
            if (oldValue != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    private final class LocalStatisticsEntrySetIterator implements Iterator<Map.Entry<String, Number>> {
        private int index;

        public boolean hasNext() {
            // Entries are produced in position order, the same order as NAMES.
            if (index < INDEXES.size()) {
                return true;
            } else {
                return false;
            }
        }

        public Map.Entry<String, Number> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            // Each entry captures its position, so getValue and setValue act on the live field
            // rather than a snapshot.
            final int i = index++;
            return new Map.Entry<String, Number>() {
                public String getKey() {
                    return NAMES[i];
                }

                public Long getValue() {
                    return getByIndex(i);
                }

                public Long setValue(Number value) {
                    return putByIndex(i, value);
                }
            };
        }

        /**
         * Resets the statistic of the last returned entry to 0; the key stays in the map.
         */
        public void remove() {
            // Position 0 means next() has not yet been called, so there is no entry to reset.
            if (index == 0) {
                throw new IllegalStateException();
            }

            final int i = index - 1;
            putByIndex(i, null);
        }
    }

    /**
     * Held in CLASSES order, the same order OBJECT_INDEXES refers to.
     */
    private final Object[] objects;
    private final LocalStatisticsEntrySet entrySet = new LocalStatisticsEntrySet();

    LocalStatisticsMap(LocalServer server) {
        objects = getStatisticsObjects(server);

        for (int i = 0; i < objects.length; i++) {
            // The check requires the exact class, so with assertions enabled an instance of a
            // subclass fails it.
            assert objects[i].getClass() == CLASSES[i];
        }
    }

    private Object[] getStatisticsObjects(LocalServer server) {
        return new Object[] { //
        server.getLockManager(), //
                server, //
                server.getBufferPool(), };
    }

    public boolean containsKey(Object key) {
        return INDEXES.containsKey(key);
    }

    public Long get(Object key) {
        Integer index = INDEXES.get(key);
        if (index == null) {
            return null;
        } else {
            return getByIndex(index);
        }
    }

    /**
     * Position 3 reads VALUES[3] from objects[OBJECT_INDEXES[3]].
     */
    private Long getByIndex(int index) {
        try {
            // The field value is cast to Long, so each statistic must be a long or Long field.
            return (Long) VALUES[index].get(objects[OBJECT_INDEXES[index]]);
        } catch (IllegalAccessException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Cannot retrieve statistics field");
        }
    }

    public Long put(String key, Number value) {
        Integer index = INDEXES.get(key);
        if (index == null) {
            return null;
        } else {
            return putByIndex(index, value);
        }
    }

    /**
     * Returns the previous value, matching the Map.put contract.
     */
    private Long putByIndex(int index, Number value) {
        Object object = objects[OBJECT_INDEXES[index]];
        Field field = VALUES[index];
        // A null value is stored as 0.
        Long newValue = value == null ? 0L : value.longValue();

        try {
            // The old value is read before the set so it can be returned.
            Long oldValue = (Long) field.get(object);
            field.set(object, newValue);
            return oldValue;
        } catch (IllegalAccessException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Cannot retrieve statistics field");
        }
    }

    /**
     * The key is cast to String, so a non-String key throws ClassCastException; an unknown String
     * key changes nothing and yields null.
     */
    public Long remove(Object key) {
        return put((String) key, null);
    }

    /**
     * The same set instance is returned on every call, and it reads through to the fields.
     */
    public Set<Map.Entry<String, Number>> entrySet() {
        return entrySet;
    }
}
