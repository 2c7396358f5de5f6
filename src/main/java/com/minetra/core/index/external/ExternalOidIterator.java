/*
 * Exposes the items of an external index query result as oids, one at a time, together with the
 * score, index path values and sorted field values of the item last returned. Callers must call
 * nextValue before reading those per-item accessors. hasNextValue clears the current item, so an
 * accessor called after it and before the next nextValue throws.
 */
package com.minetra.core.index.external;

import com.minetra.core.Loggers;
import com.minetra.core.index.OidWithScoreIterator;
import com.minetra.error.MinetraException;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public final class ExternalOidIterator implements OidWithScoreIterator {

	private final Iterator<? extends MinetraIndexQueryResultIf.Item> items;

	private MinetraIndexQueryResultIf.Item current;

	/**
	 * The size estimate is read once at construction, so it does not change as items are consumed.
	 */
	private final int itemsCountEstimation;

	private static final Logger LOGGER = Loggers.getIndexingLogger();

	public ExternalOidIterator(MinetraIndexQueryResultIf res) {
		this.items = res.getItems();
		this.itemsCountEstimation = res.getQueryResultSizeEstimation();
	}

	@Override
	public boolean hasNextValue() {
		this.current = null;
		return this.items.hasNext();
	}

	@Override
	public long nextValue() {
		this.current = this.items.next();
		LOGGER.trace("nodeid from the external index = {}", Long.valueOf(this.current.getValue()));
		return this.current.getValue();
	}

	@Override
	public List<Collection<String>> getIndexPathsValues() {
		checkCurrent();
		return this.current.getIndexPathsValues();
	}

	public Object getSortedFieldsValues() {
		checkCurrent();
		return this.current.getSortedFieldsValues();
	}

	@Override
	public double getScore() {
		checkCurrent();
		return this.current.getScore();
	}

	/**
	 * Throws when no item is current, which is the case before the first nextValue and right after
	 * any hasNextValue.
	 */
	private void checkCurrent() {
		if (this.current == null) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can't call getScore after a call to hasNextValue without calling nextValue");
		}
	}

	@Override
	public int getQueryResultSizeEstimation() {
		return this.itemsCountEstimation;
	}
}
