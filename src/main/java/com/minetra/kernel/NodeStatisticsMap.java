/*
 * Presents one node's statistics as a Map whose values are read from and written to the server on
 * each access. The key set is fetched once in the constructor. Only keys in that set are read or
 * written; any other key gives null. Removing an entry stores 0 rather than dropping the key, so
 * size and the entry set follow the key set alone. clear asks the server to reset the node's
 * statistics.
 */
package com.minetra.kernel;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class NodeStatisticsMap extends AbstractMap {

    private final Server2 server;

    private final Set<String> statisticKeys;

    private final String nodeName;

    private final EntrySet entrySet = new EntrySet();

    NodeStatisticsMap(final Server2 server, final String nodeName) {
        this.server = server;
        this.nodeName = nodeName;
        this.statisticKeys = server.getStatisticsMapKeys(nodeName);
    }

    public void clear() {
        server.clearStatistics(nodeName);
    }

    @Override
    public boolean containsKey(final Object key) {
        return statisticKeys.contains(key);
    }

    public Number getStatistic(final Object key) {
        if (statisticKeys.contains(key)) {
            return server.getStatistic(nodeName, (String) key);
        } else {
            return null;
        }
    }

    public Number setStatistic(final String key, final Number value) {
        if (statisticKeys.contains(key)) {
            // A null value is stored as 0, which is how removeStatistic clears an entry. Other
            // numbers are truncated to long; for example, 2.7 becomes 2.
            final long newValue = value == null ? 0 : value.longValue();
            return server.setStatistic(nodeName, key, newValue);
        } else {
            return null;
        }
    }

    public Number removeStatistic(final Object key) {
        return setStatistic((String) key, null);
    }

    public Set<Map.Entry<String, Number>> entrySet() {
        return entrySet;
    }

    public Object get(final Object o) {
        return getStatistic(o);
    }

    public Object remove(final Object o) {
        return removeStatistic(o);
    }

    public Object put(final Object o, final Object o1) {
        return setStatistic((String) o, (Number) o1);
    }

    private final class EntrySet extends AbstractSet<Map.Entry<String, Number>> {

        public Iterator<Map.Entry<String, Number>> iterator() {
            return new EntryIterator();
        }

        public int size() {
            return statisticKeys.size();
        }

        public boolean add(final Map.Entry<String, Number> entry) {
            final Object oldValue = setStatistic(entry.getKey(), entry.getValue());
            // Reports true when the server returned a previous value, not when the set grew. Keys
            // outside the key set return null and so give false.
            return oldValue != null;
        }
    }

    private final class EntryIterator implements Iterator<Map.Entry<String, Number>> {

        private String lastKey;

        private final Iterator<String> keyIterator = statisticKeys.iterator();

        public boolean hasNext() {
            return keyIterator.hasNext();
        }

        public Map.Entry<String, Number> next() {
            final String key = keyIterator.next();
            lastKey = key;
            // Entries are live. getValue asks the server each time, so two reads of one entry can
            // differ, and setValue writes straight through setStatistic.
            return new Map.Entry() {

                public String getKey() {
                    return key;
                }

                public Number getValue() {
                    return server.getStatistic(nodeName, key);
                }

                public Number updateValue(final Number value) {
                    return setStatistic(key, value);
                }

                public Object setValue(final Object o) {
                    return updateValue((Number) o);
                }
            };
        }

        public void remove() {
            // lastKey is set only by next, so calling remove before the first next fails. The key
            // is not dropped from the map; its value becomes 0.
            if (lastKey == null) {
                throw new IllegalStateException();
            }
            removeStatistic(lastKey);
        }

    }

}
