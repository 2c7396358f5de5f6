package com.minetra.xquery.fts.search;

import com.minetra.core.index.FullTextIndexable;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.external.ExternalIndexResultReader;
import com.minetra.dom.DomNode;
import com.minetra.kernel.IndexQueryIterator;
import com.minetra.xDB_10_5_11.IndexedScoredNodeValue;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Result iterator returned by a FTS search.
 */
public class NodeResultIterator
    implements com.minetra.core.index.fts.QueryResultIterator
{
  private final ScoredValueIterator oidIterator;
  private final boolean hasScore;
  
  /** If true, uncommitted versions (maybe) must be skipped. */
  private final boolean hasVersionInfo;
  /** Flag if non-current versions should be skipped. */
  private final boolean isVersioned;

  private Iterator<DomNode> nodeIterator;  
  private final FullTextIndexable index;
  
  private DomNode nextNode;
  private double currentScore;
  
  /** Allow access to {@link IndexQueryIterator#getSortedFieldsValues()}. */
  private Object sortedFieldsValues; 

  /**
   * The version flags are read once from the index here.
   */
  public NodeResultIterator(ScoredValueIterator oidWithScoreIterator, boolean hasScore, FullTextIndexable index) {
    this.oidIterator = oidWithScoreIterator;
    this.hasScore = hasScore;
    this.index = index;    
    this.hasVersionInfo = index.hasVersionInfo();
    this.isVersioned = index.isVersioned();
  }
  
  @Override
  public boolean hasNext() {
    if (nextNode == null) {
      nextNode = fetchNode();
    }
    return nextNode != null;
  }
  
  private DomNode fetchNode() {
    DomNode node = null;
    // With versions, one value of oidIterator can yield several nodes, and they all share that
    // value's score.
    if (hasVersionInfo && isVersioned) {
      // skip uncommitted versions, get all versions of a node,
      boolean found = false;
      while (!found) {
        // Values are read until one yields a node. A value whose node iterator is empty is
        // skipped. Returns null once oidIterator runs out.
        if (nodeIterator == null || !nodeIterator.hasNext()) {
          // get next node
          if (oidIterator.hasNextValue()) {
            long nodeId = oidIterator.nextValue();
            double score = 1.0;
            if (hasScore) {
              // The score is read right after nextValue(), while the iterator is still on that
              // value.
              score = oidIterator.getScore();
            }
            currentScore = score;
            nodeIterator = index.getNodes(nodeId, 0); 
          } else {
            found = true;
          }
        } else {
          // the next version of the current node
          node = nodeIterator.next();
          found = true;
        }
      }
    } else {
      if (oidIterator.hasNextValue()) {
        long nodeId = oidIterator.nextValue();
        double score = 1.0;
        if (hasScore) {
          score = oidIterator.getScore();
        }
        currentScore = score;
        // Without versions, each value gives exactly one node.
        node = index.getNode(nodeId, 0);
      }
    }
    return node;
  }

  /**
   * Uses the node buffered by hasNext() if there is one, otherwise fetches it, so calling this
   * without hasNext() works. Throws NoSuchElementException at the end.
   */
  public XQueryValue nextResult() {
    DomNode node;
    if (nextNode != null) {
      node = nextNode;
      nextNode = null;
    } else {
      node = fetchNode();
    }
    if (node == null) {
      throw new NoSuchElementException();
    }
    // Get the scored values from the underlying iterator by calling the getIndexPathsValues
    // function. This method can return null if no values are wanted by the caller.
    List<Collection<String>> indexPathsValues = oidIterator.getIndexPathsValues();
    
    // Allow access to the sorted values.
    if (oidIterator instanceof ExternalIndexResultReader) {
      // If oidIterator is of neither type, sortedFieldsValues keeps whatever an earlier result
      // set, or null.
      sortedFieldsValues = ((ExternalIndexResultReader) oidIterator).getSortedFieldsValues();
    } else if (oidIterator instanceof IndexQueryIterator) {
      sortedFieldsValues = ((IndexQueryIterator) oidIterator).getSortedFieldsValues();
    }
    if (indexPathsValues != null) {
      // create and return the wrapper carrying the paths values
      return new IndexedScoredNodeValue(node, currentScore, indexPathsValues);
    } else {
      // just return the node
      return node.withScore(currentScore);
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getQueryResultSizeEstimation() {
    return oidIterator.getQueryResultSizeEstimation();
  }

  public Object getSortedFieldsValues() {
    return sortedFieldsValues;
  }
  
  @Override
  public XQueryValue next() {
    return nextResult();
  }


}
