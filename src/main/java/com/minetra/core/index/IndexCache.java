/*
 * Tracks an estimated byte total for the creators registered with it and makes all of them flush
 * their caches together once that total reaches the configured limit, also flushing before
 * creation finishes.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;

import java.util.List;

final class IndexCache {
	private static final int ENTRY_OVERHEAD_BYTES = 24;
	private final List<IndexCreator> creators = Lists.newArrayList();
	private final long maxCacheBytes;
	private long usedBytes;
	IndexCache(long maxCacheBytes) {
		this.maxCacheBytes = maxCacheBytes;
	}
	void addCreator(IndexCreator creator) {
		creators.add(creator);
	}
	private void flushCache() {
		for (IndexCreator creator : creators) {
			creator.flushCache();
		}
		usedBytes = 0;
	}

	void addBytes(int applicationBytes) {
		// Each entry is also charged 24 bytes of overhead, so adding 100 application bytes raises
		// the total by 124.
		usedBytes += applicationBytes + ENTRY_OVERHEAD_BYTES;
		if (usedBytes >= maxCacheBytes) {
			flushCache();
		}
	}
	void finishCreators() {
		// Flushing first makes sure buffered keys are written before any creator finishes
		// creation.
		flushCache();
		for (IndexCreator creator : creators) {
			creator.finishCreation();
		}
	}

}
