/*
 * Streams the hits of an external index query as node ids, one item at a time, and exposes the
 * score, index path values and sorted field values of the item last returned. hasNextValue clears
 * the current item, so the per-item getters work only between a nextValue call and the next
 * hasNextValue call. After close, hasNextValue and nextValue throw MinetraException, while the
 * size estimate read at construction stays available.
 */
package com.minetra.core.index.external;

import com.minetra.core.Loggers;
import com.minetra.core.index.ClosableIterator;
import com.minetra.error.MinetraException;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public final class ExternalIndexResultReader implements ClosableIterator {

    private static final Logger LOGGER = Loggers.getIndexingLogger();
    private final MinetraIndexQueryResultIf queryResult;
    private final Iterator<? extends MinetraIndexQueryResultIf.Item> items;
    private MinetraIndexQueryResultIf.Item currentItem;
    private final int sizeEstimation;
    private boolean isClosed;

    public ExternalIndexResultReader(MinetraIndexQueryResultIf res) {
        this.items = res.getItems();
        this.sizeEstimation = res.getQueryResultSizeEstimation();
        this.queryResult = res;
    }

    /**
     * @return True if there is another item
     */
    @Override
    public boolean hasNextValue() {
        checkClosed();
        // Clearing here means a getter called after hasNextValue fails through requireCurrentItem,
        // even if nextValue had been called before.
        currentItem = null;
        return items.hasNext();
    }

    /**
     * @return The next value
     */
    @Override
    public long nextValue() {
        checkClosed();
        currentItem = items.next();
        LOGGER.trace("nodeid from the external index = {}", currentItem.getValue());
        return currentItem.getValue();
    }

    /**
     * @return The values of the index paths of the current item.
     */
    @Override
    public List<Collection<String>> getIndexPathsValues() {
        requireCurrentItem();
        return currentItem.getIndexPathsValues();
    }

    /**
     * @return The values of the sorted fields of the current item.
     */
    public Object getSortedFieldsValues() {
        requireCurrentItem();
        return currentItem.getSortedFieldsValues();
    }

    /**
     * @return The score of the current item
     */
    @Override
    public double getScore() {
        requireCurrentItem();
        return currentItem.getScore();
    }

    private void requireCurrentItem() {
        if (this.currentItem == null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can't call getScore after a call to hasNextValue without calling nextValue");
        }
    }

    /**
     * The value is read once in the constructor, so it still works after close and does not change
     * as items are consumed.
     */
    @Override
    public int getQueryResultSizeEstimation() {
        return sizeEstimation;
    }

    @Override
    public void close() {
        // isClosed is set only after queryResult.close returns, and a second close calls
        // queryResult.close again.
        queryResult.close();
        isClosed = true;
    }

    private void checkClosed() {
        if (isClosed) {
            throw new MinetraException(MinetraException.LUCENE_SNAP_SHOT_TOO_OLD_ERROR, "iterator closed");
        }
    }

}
