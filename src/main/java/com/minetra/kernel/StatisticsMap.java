/*
 * At class load, fills parallel arrays of statistic names, owning-class index and Field, plus a
 * map from name to index. Each instance pairs these with the live objects taken from one
 * LocalServer. get, put, remove and entry iteration all resolve a name to an index and then read
 * or write the field on objects[STAT_OWNER_INDEX[index]]. Values travel as Long, a null write
 * stores 0, and a removal zeroes the field but keeps the key.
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

/**
 * Map view over the FieldAnnotation-annotated fields of the lock manager, local server and buffer pool.
 * Reads and writes go straight to the live fields via reflection. The key set is fixed at class
 * load.
 */
final class StatisticsMap extends AbstractMap<String, Number>
{
    /**
     * This order fixes the index order and also which slot of objects each owner index names, so
     * collectStatObjects must list its instances in the same order.
     */
    private static final Class<?>[] SOURCE_CLASSES = {
            LockManager.class,
            LocalServer.class,
            BufferPool.class};

    private static final String[] NAMES;
    private static final int[] STAT_OWNER_INDEX;
    private static final Field[] STAT_FIELDS;

    private static final Map<String, Integer> INDEX_BY_NAME = new HashMap<String, Integer>();

    static {
        // Count the number of fields.
        int n = 0;
        for (Class<?> clazz : SOURCE_CLASSES) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(FieldAnnotation.class)) {
                    n ++;
                }
            }
        }

        NAMES = new String[n];
        STAT_OWNER_INDEX = new int[n];
        STAT_FIELDS = new Field[n];

        // k keeps running across classes, so the indices are contiguous from 0 to n-1.
        int k = 0;
        for (int i = 0; i < SOURCE_CLASSES.length; i++) {
            List<Field> fields = new ArrayList<Field>();
            for (Field field : SOURCE_CLASSES[i].getDeclaredFields()) {
                if (field.isAnnotationPresent(FieldAnnotation.class)) {
                    fields.add(field);
                }
            }

            // Within a class, fields are ordered by FieldAnnotation position, and classes follow
            // SOURCE_CLASSES. E.g. three LockManager fields get indices 0 to 2, so LocalServer's
            // first field gets 3.
            Collections.sort(fields, new Comparator<Field>() {
                @Override
                public int compare(Field f1, Field f2) {
                    return f1.getAnnotation(FieldAnnotation.class).position()
                            - f2.getAnnotation(FieldAnnotation.class).position();
                }
            });

            for (Field field : fields) {
                field.setAccessible(true);
                FieldAnnotation statistic = field.getAnnotation(FieldAnnotation.class);
                String name = statistic.name();
                NAMES[k] = name;
                STAT_OWNER_INDEX[k] = i;
                STAT_FIELDS[k] = field;
                // If two fields share a name, the map keeps the later index while NAMES holds both
                // entries.
                INDEX_BY_NAME.put(name, k);
                k++;
            }
        }
    }

    private final EntrySet entries = new EntrySet();

    private final Object[] objects;

    StatisticsMap(LocalServer server)
    {
        this.objects = collectStatObjects(server);
        for (int i = 0; i < this.objects.length; i++) {
            // The exact class must match, so a subclass instance fails this check when assertions
            // are enabled.
            assert this.objects[i].getClass() == SOURCE_CLASSES[i];
        }
    }

    private Object[] collectStatObjects(LocalServer server) {
        return new Object[] {
                server.getLockManager(), // lock manager
                server, // this is local server
                server.getBufferPool()};
    }

    @Override
    public boolean containsKey(Object k) {
        return INDEX_BY_NAME.containsKey(k);
    }

    @Override
    public Long get(Object key) {
        Integer index = INDEX_BY_NAME.get(key);
        if (index == null) {
            return null;
        } else {
            return getValueAt(index);
        }
    }

    private Long getValueAt(int index) {
        try {
            // Field.get boxes a primitive long into a Long, and a field of any other type fails
            // this cast with ClassCastException.
            return (Long)STAT_FIELDS[index].get(objects[STAT_OWNER_INDEX[index]]);
        } catch(IllegalAccessException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Cannot retrieve statistics field");
        }
    }

    /**
     * Returns the previous value, or null for an unknown key, in which case nothing is written.
     */
    public Long setStatistic(String key, Number value) {
        Integer index = INDEX_BY_NAME.get(key);
        if (index == null) {
            return null;
        } else {
            return setValueAt(index, value);
        }
    }

    private Long setValueAt(int index, Number value) {
        Object obj = objects[STAT_OWNER_INDEX[index]];
        Field field = STAT_FIELDS[index];
        // null is stored as 0, and other numbers are truncated by longValue, so a Double of 3.7 is
        // stored as 3.
        long newValue = (value == null) ? 0 : value.longValue();
        try {
            Long oldValue = (Long)field.get(obj);
            field.set(obj, newValue);
            return oldValue;
        } catch(IllegalAccessException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Cannot retrieve statistics field");
        }
    }

    /**
     * Zeroes the statistic rather than removing it, so containsKey stays true. A key that is not a
     * String throws ClassCastException.
     */
    public Long removeStatistic(Object key) {
        return setStatistic((String)key, null);
    }

    @Override
    public Set<Entry<String, Number>> entrySet() {
        return entries;
    }

    private final class EntrySet extends AbstractSet<Map.Entry<String, Number>>
    {
        @Override
        public Iterator<Entry<String, Number>> iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return INDEX_BY_NAME.size();
        }

        /**
         * The entry's value is written into the live field, and the result is true only when the
         * name is known.
         */
        @Override
        public boolean add(Entry<String, Number> entry) {
            Long oldValue = setStatistic(entry.getKey(), entry.getValue());
            return oldValue != null;
        }
    }

    private final class EntryIterator implements Iterator<Entry<String, Number>> {
        private int index;

        @Override
        public boolean hasNext() {
            // Iteration is bounded by the number of distinct names in the map.
            return index < INDEX_BY_NAME.size();
        }

        @Override
        public Entry<String, Number> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            // Each entry keeps its index and reads or writes the live field on every call, so it
            // is never a snapshot.
            final int i = index++;
            return new Entry<String, Number>() {
                @Override
                public String getKey() {
                    return NAMES[i];
                }

                @Override
                public Long getValue() {
                    return getValueAt(i);
                }

                @Override
                public Long setValue(Number newValue) {
                    return setValueAt(i, newValue);
                }
            };
        }

        /**
         * Zeroes the entry returned last, and calling it before any next throws
         * IllegalStateException. Calling it again just zeroes the same field once more.
         */
        @Override
        public void remove() {
            if (index == 0) {
                throw new IllegalStateException();
            }
            int i = index - 1;
            setValueAt(i, null);
        }
    }

    @Override
    public Long remove(Object o) {
        return removeStatistic(o);
    }

    @Override
    public Long put(String o, Number o1) {
        return setStatistic(o, o1);
    }
}
