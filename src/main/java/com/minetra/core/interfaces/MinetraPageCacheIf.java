/*
 * Exposes only the number of pages the cache holds, as an int.
 */
package com.minetra.core.interfaces;

/**
 * The cache of database pages held in memory.
 */
public interface MinetraPageCacheIf {

    int getCachePages();
}
