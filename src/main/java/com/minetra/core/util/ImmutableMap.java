/*
 * Extends Map with with, without and withAll, each returning an ImmutableMap built from a key,
 * value or map.
 */
package com.minetra.core.util;

import java.util.Map;

public interface ImmutableMap<K, V> extends Map<K, V> {
        public ImmutableMap<K, V> with(K key, V value);

        public ImmutableMap<K, V> without(K key);

        public ImmutableMap<K, V> withAll(Map<? extends K, ? extends V> t);
}
