/*
 * Shows one node's statistics on a RemoteServer as a Map. The key set is fetched once at
 * construction, while every value read or write goes to the server. Keys outside that set are
 * never added: get and put return null for them. Removing a key sets its statistic to 0 instead of
 * deleting it, so size always equals the key count.
 */
package com.minetra.kernel;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

final class RemoteStatisticsMap extends AbstractMap<String, Number>
{
    private final class RemoteStatisticsEntrySetIterator implements Iterator<Entry<String, Number>>
    {
        /**
         * Walks the key snapshot; each entry reads its value from the server when getValue is
         * called, not when the entry is made.
         */
        private final Iterator<String> itr = keys.iterator();
        private String lastKey;
        
        public boolean hasNext()
        {
            return itr.hasNext();
        }

        public Entry<String, Number> next()
        {
            final String key = itr.next();
            lastKey = key;
            return new Entry<String, Number>()
            {
                public String getKey()
                {
                    return key;
                }

                public Number getValue()
                {
                    return server.getStatistic(nodeName, key);                    
                }

                public Number setValue(Number value)
                {
                    return RemoteStatisticsMap.this.put(key, value);
                }
            };
        }

        public void remove()
        {
            // Throws before the first next; a later remove only zeroes the statistic and leaves
            // the key set unchanged.
            if (lastKey == null) throw new IllegalStateException();
            RemoteStatisticsMap.this.remove(lastKey);
        }
        
    }
    
    private final class RemoteStatisticsEntrySet extends AbstractSet<Entry<String, Number>>
    {
        public Iterator<Entry<String, Number>> iterator()
        {
            return new RemoteStatisticsEntrySetIterator();
        }

        public int size()
        {
            return keys.size();
        }
        
        public boolean add(Entry<String, Number> entry)
        {
            // True only when the server reports a previous non-null value; an unknown key leaves
            // everything unchanged and gives false.
            Object oldValue = RemoteStatisticsMap.this.put(entry.getKey(), entry.getValue());
            if (oldValue != null) return true;
            else return false;
        }
        
    }
    
    private final RemoteStatisticsEntrySet entrySet = new RemoteStatisticsEntrySet();
    private final String nodeName;
    private final RemoteServer server;
    private final Set<String> keys;
    
    RemoteStatisticsMap(RemoteServer server, String nodeName)
    {
        this.server = server;
        this.nodeName = nodeName;
        this.keys = server.getStatisticsMapKeys(nodeName);
    }

    public boolean containsKey(Object kobj)
    {
        return keys.contains(kobj);
    }

    public Number get(Object kobj)
    {
        if (keys.contains(kobj)) return server.getStatistic(nodeName, (String)kobj);
        else return null;
    }

    public Number put(String key, Number value)
    {
        if (keys.contains(key))
        {
            // Sent as a long, so a Double 2.7 is stored as 2 and null is stored as 0.
            long newValue = value == null ? 0L : value.longValue();
            return server.setStatistic(nodeName, key, newValue);
        }
        else return null;
    }

    public Number remove(Object kobj)
    {
        // Passing null makes put store 0 for a known key and return null for an unknown one.
        return put((String)kobj, null);
    }

    public Set<Entry<String, Number>> entrySet()
    {
        return entrySet;
    }
}
