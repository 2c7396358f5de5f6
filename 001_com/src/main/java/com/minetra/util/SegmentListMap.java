package com.minetra.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * type for merge results
 */
public class SegmentListMap extends HashMap<String,Collection<String>>
{
	/**
     * create a new SegmentListMap that excludes the keys specified; the value
     * collections are shared with the source map
     *
     * @param sourceMap source map
     * @param excludedKeySet excluded list
     * 
     * @return SegmentListMap object, never <code>null</code>
     */
    public static SegmentListMap copyExcluding(SegmentListMap sourceMap, Set<String> excludedKeySet) {
        // Shallow copy. The value collections are the same objects, so a segment added through
        // either map shows up in both.
        SegmentListMap clone = new SegmentListMap();
        for( Map.Entry<String,Collection<String>> e: sourceMap.entrySet()) {
            assert e.getValue() != null;
            if( !excludedKeySet.contains( e.getKey())) {
                clone.put(e.getKey(), e.getValue() );
            }
        }
        return clone;
    }

    /**
	 *  add a single segments for given key */
	public void add(String key, String seg)
	{
		Collection<String> segs = this.get(key);
		if (segs == null)
		{
			// A linked set drops duplicate segments and keeps insertion order.
			segs = Sets.newLinkedHashSet();
			this.put(key, segs);
		}
		segs.add(seg);
	}
	/** remove a single segment for a give key */
	public void remove(String key, String seg)
	{
		// The key must already be present. With assertions off a missing key throws
		// NullPointerException. The key stays mapped even when its collection becomes empty.
		Collection<String> segs = this.get(key);
		assert segs != null;
		assert segs.size() > 0;
		segs.remove(seg);
	}
	/** add a list of segments for a given key */
	public void addAll(String key, Collection<String> segs)
	{
		Collection<String> cSegs = this.get(key);
		if (cSegs == null)
		{
			cSegs = Sets.newLinkedHashSet();
			this.put(key, cSegs);
		}
		cSegs.addAll(segs);
	}

	/** iterate the list of data lists and find the key for the given data,
	 * does not take count or multi-map constraints into account. */
	public String findKey(String value)
	{
		// Returns the first key in HashMap iteration order, which is unspecified when a value sits
		// under several keys. Returns null when no key holds the value.
		for (Map.Entry<String,Collection<String>> e: this.entrySet())
		{
			if (e.getValue().contains(value))
			{
				return e.getKey();
			}
		}
		return null;
	}
}
