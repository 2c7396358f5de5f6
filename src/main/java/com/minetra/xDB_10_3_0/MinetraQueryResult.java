/*
 * Adapts a Lucene search to the index layer's result interface. Hits come out of an
 * AbstractHitCollector as normalized top docs and are handed out one at a time through an
 * iterator. For each hit, the iterator reads the stored document to build an item with the node
 * id, the score, any requested stored field values and, for a sorting collector, the sort values.
 * When a window of hits is used up and the collector holds fewer documents than the total hit
 * count, the iterator asks the collector for a fresh one of the same window size and runs the
 * query again to fetch the next window. The session is checked for interrupts in both hasNext and
 * next.
 */
package com.minetra.xDB_10_3_0;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.executor.ReturnableFields;
import com.minetra.lucene.store.CompressionMap;
import com.minetra.lucene.subpath.PathMatcher;
import com.minetra.lucene.subpath.PathSteps;
import com.minetra.lucene.subpath.sort.NoSortDocsCollector;
import com.minetra.lucene.subpath.sort.SortScoreDoc;
import com.minetra.lucene.subpath.sort.SortingCollector;
import com.minetra.kernel.TransactionSession;
import com.minetra.core.Loggers;
import com.minetra.util.TreeNode;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.slf4j.Logger;

/**
 * Implementation of the minetra callback interface to fetch the top-collected hits from the hit collector.
 *
 */
public class MinetraQueryResult implements MinetraIndexQueryResultIf {

  private final static Logger LOGGER = Loggers.getQueryLogger();

  /**
   * True whenever return types were passed, even an empty iterable; only then does next read the
   * stored returnable field.
   */
  private final boolean hasReturnTypes;
  private final IndexSearcher searcher;
  private final Query query;
  /**
   * Not final: the iterator replaces it with a fresh collector each time it fetches another
   * window.
   */
  private AbstractHitCollector<?> collector;
  private final ResultItemIterator resultItems;
  private final int size;
  private final TransactionSession session;
  private final CompressionMap compressionMap;

  public MinetraQueryResult(final IndexSearcher searcher,
          final Query query,
          final AbstractHitCollector<?> topDocCollector,
          final int resultsWindowSize,
          final Iterable<Object> types,
          final TransactionSession localSession,
          final CompressionMap compresMap) {

    this.hasReturnTypes = types != null;
    this.searcher = searcher;
    this.query = query;
    this.collector = topDocCollector;
    // Must come after the collector is assigned, since the iterator's constructor reads it to get
    // the first window of hits.
    this.resultItems = new ResultItemIterator(types, resultsWindowSize);
    // use the estimated total hits. To get the true total one must go through all the hits
    this.size = topDocCollector.getTotalHits();
    this.session = localSession;
    this.compressionMap = compresMap;
  }

  @Override
  public Iterator<? extends Item> getItems() {
    return resultItems;
  }

  @Override
  public int getQueryResultSizeEstimation() {
    return size;
  }

  /**
   * Value handed to the caller; keys are null when no return types were asked for, and sorted
   * values are null when the collector does not sort.
   */
  private static final class ResultItem implements Item {

    private final long value;
    private final double score;
    private final List<Collection<String>> keys;
    private final Object sortedValues;

    public ResultItem(long value, double score, List<Collection<String>> keys, final Object sortedFieldValues) {
      this.value = value;
      this.score = score;
      this.keys = keys;
      this.sortedValues = sortedFieldValues;
    }

    @Override
    public long getValue() {
      return value;
    }

    @Override
    public double getScore() {
      return score;
    }

    @Override
    public List<Collection<String>> getIndexPathsValues() {
      return keys;
    }

    @Override
    public Object getSortedFieldsValues() {
      return sortedValues;
    }
  }

  private class ResultItemIterator implements Iterator<ResultItem> {

    /**
     * Current window of hits; idx points at the next one to hand out and restarts at 0 for each
     * new window.
     */
    private TopDocs topDocs;
    private int idx;
    private final int window;
    private final Iterable<Object> returnTypes;
    /**
     * Set once from the collector type; next relies on it to cast each hit to SortScoreDoc.
     */
    private boolean sorted;
   
    public ResultItemIterator(final Iterable<Object> types, final int windowSize) {
      topDocs = collector.getNormalizedTopDocs();
      idx = 0;
      this.window = windowSize;
      this.returnTypes = types;
      if (collector instanceof SortingCollector) {
        sorted = true;
      }
    }

    @Override
    public boolean hasNext() {
      // Only this method fetches further windows. Example with a window of 10 and 25 hits: after
      // 10 hits, idx equals the window and 10 of 25 docs are collected, so the query runs again.
      // The third window yields 5 hits; after them idx is 5, which is below 10, so iteration
      // stops.
      session.checkInterrupt();
      if (idx < topDocs.scoreDocs.length) {
        return true;
      } else {
        // got to the end of the hit collection,
        // check if the server has more hits to give us
        if (idx < window) {
          // the server sent us less doc than we asked for,
          // so there are definitely no more
          return false;
        } else {
          // run the query again to see if we get any more
          if (collector.getCollectedCount() < topDocs.totalHits) {
            // Reset before the search so the new window is read from its start.
            idx = 0;
            collector = collector.withWindowSize(window, session);
            // A collector may stop the search early with FullWindowSizeException once its window
            // is full; the hits gathered so far are still read below.
            try {
              searcher.search(query, collector);
            } catch (NoSortDocsCollector.FullWindowSizeException fwse) {
              // The window size limit has been reached.
              LOGGER.debug("{}", fwse.getMessage());
            } catch (IOException e) {
              throw new MinetraException(2006, e, "IO error during query");
            }
            topDocs = collector.getNormalizedTopDocs();
            // A re-run that finds no further hits yields an empty window, which ends iteration.
            return idx < topDocs.scoreDocs.length;
          } else {
            LOGGER.debug("finished consuming all the result hits and the number is {}", topDocs.totalHits);
            return false;
          }
        }
      }
    }

    /**
     * Builds a trace message naming the document by its first stored r_object_id value, or by its
     * Lucene doc number when that value is absent or empty, followed by Lucene's explanation of
     * the score.
     */
    private String explainScore(final Document doc, ScoreDoc scoreDoc)
            throws IOException {
      String docId;
      Fieldable storedField = doc.getFieldable("_minetra_stored_returnable_field_");
       byte[] value = storedField.getBinaryValue();
       ReturnableFields returnableField = ReturnableFields.deserialize(value, compressionMap);
       Map<String, Collection<String>> map = returnableField.getFields();
       
      if(map.entrySet() != null) {
        Collection<?> robjid = map.get("/dmftinternal/r_object_id/");
        if(robjid == null || robjid.size() == 0) {
          docId = String.valueOf(scoreDoc.doc);
        } else {
          String rObjectId = (String) robjid.iterator().next();
          docId = rObjectId;
        }
      } else {
        docId = String.valueOf(scoreDoc.doc);
      }
      return "please find the score computation for this document " + docId + "\n" +
              searcher.explain(query, scoreDoc.doc).toString();
    }

    /**
     * Precondition: hasNext must have returned true for this position, because only hasNext loads
     * the next window; otherwise the index runs past the current window's array.
     */
    @Override
    public ResultItem next() {
      session.checkInterrupt();
      // Lucene properties come from the server reached through the compression map's session;
      // below, they decide whether return paths are matched as patterns.
      LuceneProperties props = compressionMap.getSession().getServer().getLuceneProperties();
      ScoreDoc scoreDoc = topDocs.scoreDocs[idx];
      idx++;
      try {
        float score = scoreDoc.score;
        final Document doc = searcher.doc(scoreDoc.doc);
        final Fieldable field = doc.getFieldable("_minetra_node_id_name_");
        // The node id is stored as decimal text; a non-numeric value fails with
        // NumberFormatException.
        final long minetraId = Long.parseLong(field.stringValue());
        // explain score when trace logging is enabled
        if (LOGGER.isTraceEnabled()) {
          // The explanation is built only when the logger formats the argument. The IOException is
          // wrapped because toString cannot throw a checked exception.
          LOGGER.trace("{}", new Object() {
            @Override
            public String toString() {
              try {
                return explainScore(doc, scoreDoc);
              } catch (IOException e) {
                throw new MinetraException(2006, e, "IO error while fetching score computation");
              }
            }
          });
        }
        // Stays null when no return types were given, so the item then carries no stored values.
        List<Collection<String>> storedValues = null;
        if (hasReturnTypes) {
          storedValues = Lists.newArrayList();
          Fieldable storedField = doc.getFieldable("_minetra_stored_returnable_field_");
          byte[] value = storedField.getBinaryValue();

          ReturnableFields returnableField = ReturnableFields.deserialize(value, compressionMap);          
          Map<String, Collection<String>> map = returnableField.getFields();
          
          if(map.entrySet() != null) {
            Iterator<Map.Entry<String, Collection<String>>> iterator = map.entrySet().iterator();
            // The first return type picks the mode for the whole list, so an empty types iterable
            // fails here with NoSuchElementException.
            final Object firstType = returnTypes.iterator().next();
            // there are two cases: String and integer
            if (firstType instanceof String) {
              // All stored field names go into a trie of path steps. Each requested pattern then
              // adds the value of every matching path, or one null when none match, so the list
              // can hold more entries than there are return types.
              if (props.isFacetPathPatternMatch()) {
                TreeNode<PathStep, Void> trie = new TreeNode<PathStep, Void>();
                String fieldName;
                while (iterator.hasNext()) {
                  Map.Entry<String, Collection<String>> entry = iterator.next();
                  fieldName = entry.getKey();
                  trie.addAll(PathSteps.parse(fieldName));
                }
                
                for (Object returnedPath : returnTypes) {
                  // check if the schema key path pattern matches the mps path result
                  boolean empty = true;
                  Iterable<String> paths = PathMatcher.match((String)returnedPath, trie, PathMatcher.MATCH_BEGIN, PathMatcher.MATCH_END, false);
                  for (String path : paths) {
                    empty = false;
                    storedValues.add(map.get(path));
                  }
                  if(empty) {
                    storedValues.add(null);
                  }
                }
              } else {
                // Exact lookup: one entry per requested path, or null when the document stores no
                // such field.
                for (Object returnedPath : returnTypes) {
                  storedValues.add(map.get(returnedPath));
                }
              }
            } else if (firstType instanceof Integer) {
              // Integer return types add every stored value in the map's iteration order; the
              // integers themselves are not read.
              while (iterator.hasNext()) {
                Map.Entry<String, ? extends Collection<String>> entry = iterator.next();
                storedValues.add(entry.getValue());
              }
            }
          } else {
            LOGGER.warn("no returnable fields found");
          }
        }
        LOGGER.trace("return query node: {} values: {}", minetraId, storedValues);
        Object sortedValue = null;
        if (sorted) {
          // Sorting collectors yield SortScoreDoc hits, whose sort values are passed on as they
          // are.
          SortScoreDoc sortScoreDoc = (SortScoreDoc) scoreDoc;
          sortedValue = sortScoreDoc.getSortValues();
        }
        return new ResultItem(minetraId, score, storedValues, sortedValue);
      } catch (IOException e) {
        throw new MinetraException(2006, e, "IO error while fetching the result document");
      }
    }

    @Override
    public void remove() {
      // Hits are read-only; removal is not supported.
      throw new UnsupportedOperationException("cannot deleteExternalIndex the element from a hit list");
    }
  }
}
