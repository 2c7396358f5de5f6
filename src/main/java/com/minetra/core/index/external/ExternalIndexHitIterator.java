/*
 * Adapts an external index query result to FullTextResults, handing out node ids one item at a
 * time. Callers alternate hasNextValue and nextValue, and may read an item's score, path values
 * and sorted field values only after nextValue and before the next hasNextValue.
 */
package com.minetra.core.index.external;

import com.minetra.core.Loggers;
import com.minetra.core.index.FullTextResults;
import com.minetra.error.MinetraException;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * This iterator encapsulates a result from the external indexer, which is in the form of
 * an {@link MinetraIndexQueryResultIf}. 
 *
 */
public final class ExternalIndexHitIterator implements FullTextResults
{
  private final Iterator<? extends MinetraIndexQueryResultIf.Item>    items;
  private MinetraIndexQueryResultIf.Item currentItem;
  private final int                                                 resultSizeEstimation;

  private static final Logger                                       LOGGER           = Loggers.getIndexingLogger();

  public ExternalIndexHitIterator(MinetraIndexQueryResultIf res)
  {
    this.items = res.getItems();
    // The size estimate is read once here and returned unchanged however far iteration has gone.
    this.resultSizeEstimation = res.getQueryResultSizeEstimation();
  }

  @Override
  public boolean hasNextValue()
  {
    // Clearing the current item makes the item getters fail until nextValue is called again, even
    // when this returns true.
    this.currentItem = null;
    return this.items.hasNext();
  }

  /**
   * Advances to the next item and returns its node id.
   */
  @Override
  public long nextValue()
  {
    this.currentItem = this.items.next();
    LOGGER.trace("nodeid from the external index = {}", this.currentItem.getValue());
    return this.currentItem.getValue();
  }

  @Override
  public List<Collection<String>> getIndexPathsValues()
  {
    ensureCurrentItem();
    return this.currentItem.getIndexPathsValues();
  }

  public Object getSortedFieldsValues()
  {
    ensureCurrentItem();
    return this.currentItem.getSortedFieldsValues();
  }

  @Override
  public double getScore()
  {
    ensureCurrentItem();
    return this.currentItem.getScore();
  }

  private void ensureCurrentItem()
  {
    // Null means nextValue has not run since construction or since the last hasNextValue call.
    if (this.currentItem == null)
    {
      throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can't call getScore after a call to hasNextValue without calling nextValue");
    }
  }

  @Override
  public int getQueryResultSizeEstimation()
  {
    return this.resultSizeEstimation;
  }

}
