package com.minetra.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SegmentListMap extends HashMap<String, Collection<String>> {

    /**
     * Shallow copy: kept keys share their segment collections with sourceMap, so adding or
     * removing segments through one map changes the other for those keys.
     */
    public static SegmentListMap copyExcluding(SegmentListMap sourceMap, Set<String> excludedKeySet) {
        SegmentListMap clone = new SegmentListMap();
        for (Map.Entry<String, Collection<String>> e : sourceMap.entrySet()) {
            assert e.getValue() != null;
            if (!excludedKeySet.contains(e.getKey())) {
                clone.put(e.getKey(), e.getValue());
            }
        }
        return clone;
    }

    /** Adds seg to segment list on key. */
    public void add(String key, String seg) {
        Collection<String> segs = get(key);
        if (segs == null) {
            // A linked hash set keeps insertion order and ignores duplicate segments.
            segs = Sets.newLinkedHashSet();
            put(key, segs);
        }
        segs.add(seg);
    }

    /** Removes seg from segment list on key. */
    public void remove(String key, String seg) {
        Collection<String> segs = get(key);
        assert segs != null;
        assert segs.size() > 0;
        // Removing the last segment leaves an empty collection under key; the key itself stays.
        segs.remove(seg);
    }

    /** Appends segs to segment list on key. List is created if needed. */
    public void putAll(String key, Collection<String> segs) {
        Collection<String> cSegs = get(key);
        if (cSegs == null) {
            cSegs = Sets.newLinkedHashSet();
            put(key, cSegs);
        }
        cSegs.addAll(segs);
    }

    /** Returns the first key whose segment list contains value, or null if none. */
    public String keyContaining(String value) {
        // HashMap iteration order is unspecified, so when several lists contain value, which key
        // is returned is not fixed.
        for (Map.Entry<String, Collection<String>> e : entrySet()) {
            if (e.getValue().contains(value)) {
                return e.getKey();
            }
        }
        return null;
    }
}
