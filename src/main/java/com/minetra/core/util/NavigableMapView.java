/*
 * Extends NavigableMap with view methods that return NavigableSetView and NavigableMapView types
 * for key sets and sub-, head- and tail-maps, so callers can query the results again without
 * casts.
 */
package com.minetra.core.util;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

public interface NavigableMapView<K, V> extends NavigableMap<K, V> {
	public Set<Map.Entry<K, V>> entrySetView();
	public NavigableSetView<K> keySet();
	public NavigableSetView<K> navigableKeySet();
	public NavigableSetView<K> descendingKeySet();

	public NavigableMapView<K,V> subMapView(K fromkey, boolean fromInclusive, K tokey, boolean toInclusive);
	public NavigableMapView<K,V> headMapView(K toKey, boolean inclusive);
	public NavigableMapView<K,V> tailMapView(K fromKey, boolean inclusive);
}
