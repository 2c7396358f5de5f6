/*
 * Wraps an XQueryResult and forwards iteration, removal, plan access, size estimation and length
 * to it. The wrapper passes the wrapped result's compiled query and context to the base class. Its
 * one added step is on close: it flushes the query statistics for the stored session context, then
 * closes the wrapped result.
 */
package com.minetra.xquery;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.QueryStatistics;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class MonitoredQueryResult extends XQueryResult {
  private final XQueryResult inner;
  private final QueryStatistics monitor;
  private final String sessionContext;
  
  public MonitoredQueryResult(XQueryResult result, QueryStatistics monitor, String sessionContext) {
    super(result.getCompiledQuery(), result.getContext());
    this.inner = result;
    this.monitor = monitor;
    this.sessionContext = sessionContext;
  }

	@Override
	public boolean hasNext() {
		return inner.hasNext();
	}

	public MinetraXQueryValueIf nextValue() {
		return inner.next();
	}

	@Override
	public void remove() {
		inner.remove();
	}

	@Override
	public MinetraDocumentIf getQueryPlan() {
		return inner.getQueryPlan();
	}

	@Override
	public Document getQueryPlan(DOMImplementation target) {
		return inner.getQueryPlan(target);
	}

	@Override
	public void close() {
		// Flushing comes first, so the statistics are already flushed even if closing the inner
		// result throws.
		monitor.flushSession(sessionContext);    	
		inner.close();
	}
	
	

	@Override
	public int getQueryResultSizeEstimation() {
		return inner.getQueryResultSizeEstimation();
	}

	@Override
	public int getLength() {
		return inner.getLength();
	}

	/**
	 * Goes through nextValue, which reads from the wrapped result's next, so both methods return
	 * the same sequence.
	 */
	@Override
	public MinetraXQueryValueIf next() {
		return nextValue();		
	}
}
