/*
 * Gives a live Map view of one node's server statistics. The key set is fetched once at
 * construction, and every read or write goes to the server. Keys outside that set read as null and
 * writes to them do nothing. Removing a key does not delete it; it writes zero.
 */
package com.minetra.kernel;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class ServerStatistics extends AbstractMap<String, Number> {
    /**
     * Its size comes from the fixed key set, and its entries read their values from the server
     * each time.
     */
    private final class EntrySet extends AbstractSet<Map.Entry<String, Number>> {
        @Override
        public Iterator<Map.Entry<String, Number>> iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return keys.size();
        }

        @Override
        public boolean add(Map.Entry<String, Number> entry) {
            // True only when put returns a previous value, so a key outside the set yields false.
            Number oldValue = put(entry.getKey(), entry.getValue());
            if (oldValue != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    private final class EntryIterator implements Iterator<Map.Entry<String, Number>> {
        private final Iterator<String> keyIterator;

        private String lastKey;

        private EntryIterator() {
            this.keyIterator = keys.iterator();
        }

        @Override
        public boolean hasNext() {
            return keyIterator.hasNext();
        }

        @Override
        public Map.Entry<String, Number> next() {
            final String key = keyIterator.next();
            this.lastKey = key;

            // The entry holds only the key, so each getValue call asks the server again and never
            // returns a stored copy.
            return new Map.Entry<String, Number>() {
                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public Number getValue() {
                    return server.getStatistic(nodeName, key);
                }

                @Override
                public Number setValue(Number value) {
                    return put(key, value);
                }
            };
        }

        @Override
        public void remove() {
            if (lastKey == null) {
                throw new IllegalStateException();
            }

            // The key stays in the set and is still listed afterwards; only its value is reset to
            // zero.
            ServerStatistics.this.remove(lastKey);
        }
    }

    private final EntrySet entries = new EntrySet();

    private final String nodeName;

    private final RemoteServer server;

    /**
     * Fixed after construction; containsKey, get and put all use it to filter keys.
     */
    private final Set<String> keys;

    ServerStatistics(RemoteServer server, String nodeName) {
        this.server = server;
        this.nodeName = nodeName;
        keys = server.getStatisticsMapKeys(nodeName);
    }

    @Override
    public boolean containsKey(Object key) {
        return keys.contains(key);
    }

    @Override
    public Number get(Object key) {
        if (keys.contains(key)) {
            return server.getStatistic(nodeName, (String)key);
        } else {
            return null;
        }
    }

    @Override
    public Number put(String key, Number value) {
        if (keys.contains(key)) {
            // Null is stored as 0, and other numbers are cut to long, so 3.7 becomes 3.
            long newValue = (value == null) ? 0 : value.longValue();
            return server.setStatistic(nodeName, key, newValue);
        } else {
            return null;
        }
    }

    @Override
    public Number remove(Object key) {
        // Routed through put with null, so a known key is set to 0 and its previous value is
        // returned. A non-String key fails at the cast.
        return put((String)key, null);
    }

    @Override
    public Set<Map.Entry<String, Number>> entrySet() {
        return entries;
    }
}
