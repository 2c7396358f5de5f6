/*
 * Gathers statistics about the Lucene index entries recorded for the session. Most lookups find an
 * entry by name, open an IndexReader on it, read one figure (term count, live document count,
 * merged field count or field names) and close the reader in a finally block. A missing entry
 * gives -1, or null for field names. The tool can also order all entries by maxLSN and fetch
 * blacklists, either over the whole LSN range or for one transaction.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.store.ExternalIndexBlackLists;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.util.ReaderUtil;

/**
 * Tool class for doing statistics about a certain Lucene Index
 */
public class BasicStatisticsTool {
	protected final TransactionSession session;

	public BasicStatisticsTool(TransactionSession session) {
		this.session = session;
	}


	/**
	 * A null lsn asks for blacklists over the full long range, from Long.MIN_VALUE to
	 * Long.MAX_VALUE. Any other value is parsed as a decimal long, so text that is not a number
	 * throws NumberFormatException.
	 */
	protected ExternalIndexBlackLists.BlackListNodesFromIndex getBlackListFromIndex(LIContext liContext, String lsn) {
		ExternalIndexBlackLists blLists = liContext.getExternalIndexBlackLists(session);
		if (lsn == null) {
			return blLists.getBlackLists(Long.MIN_VALUE, Long.MAX_VALUE);
		} else {
			return blLists.getTransactionBlackList(Long.parseLong(lsn));
		}
	}

	/**
	 * Return all Lucene Index in ascending order of the maxLSN.
	 */
	protected List<LuceneIndexEntry> getSortedLuceneIndexEntries(LIContext liContext) {
		List<LuceneIndexEntry> li = liContext.getExternalIndexInfoRecord(session).getAllEntries();
		// Sorting happens on this new list, so the order of the list returned by getAllEntries is
		// left as it was.
		List<LuceneIndexEntry> list = Lists.newArrayList();
		list.addAll(li);

		Collections.sort(list, new Comparator<LuceneIndexEntry>() {
			@Override
			public int compare(LuceneIndexEntry ind1, LuceneIndexEntry ind2) {
				long maxLSN1 = ind1.getMaxLSN();
				long maxLSN2 = ind2.getMaxLSN();
				// Explicit comparison avoids subtracting two longs and narrowing the result to
				// int, which could overflow or flip the sign. With maxLSN values 5 and 3 this
				// returns 1, so the entry with 3 sorts first; Collections.sort is stable, so
				// entries with equal maxLSN keep their original relative order.
				if (maxLSN1 > maxLSN2) {
					return 1;
				} else if (maxLSN1 < maxLSN2) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		return list;
	}

	/**
	 * Counts every distinct term over all fields by stepping the TermEnum until next() returns
	 * false. An index with no terms gives 0, which differs from the -1 returned for an unknown
	 * name.
	 */
	protected int getNumOfTerms(String luceneIndexName, LIContext liContext) throws IOException {
		LuceneIndexEntry entry = getEntry(luceneIndexName, liContext);
		if (entry == null) {
			return -1;
		}
		int numTerms = 0;

		IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, liContext, false);
		try {
			TermEnum te = reader.terms();
			while (te.next()) {
				numTerms++;
			}
			return numTerms;
		} finally {
			reader.close();
		}
	}

	protected int getNumOfDocs(String luceneIndexName, LIContext liContext) throws IOException {
		LuceneIndexEntry entry = getEntry(luceneIndexName, liContext);
		if (entry == null) {
			return -1;
		}
		IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, liContext, false);
		try {
			// numDocs excludes deleted documents, so the result can be lower than maxDoc.
			return reader.numDocs();
		} finally {
			reader.close();
		}
	}

	/**
	 * Linear scan over all entries; if several entries share a name, the first in list order is
	 * returned. Returns null when none match.
	 */
	protected LuceneIndexEntry getEntry(String luceneIndexName, LIContext liContext) {
		List<LuceneIndexEntry> entries = liContext.getExternalIndexInfoRecord(session).getAllEntries();
		for (LuceneIndexEntry entry : entries) {
			if (entry.getEntryName().equals(luceneIndexName)) {
				return entry;
			}
		}
		return null;
	}


	protected int getNumOfFields(String luceneIndexName, LIContext liContext) throws IOException {
		LuceneIndexEntry entry = getEntry(luceneIndexName, liContext);
		if ( entry == null ) {
			return -1;
		}
		IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, liContext, false);
		try {
			// Field infos are merged across all sub-readers, so a field present in several
			// segments is counted once.
			return ReaderUtil.getMergedFieldInfos(reader).size(); 
		} finally {
			reader.close();
		}
	}


	protected List<String> getAllFieldNames(String luceneIndexName, LIContext liContext) throws IOException {
		LuceneIndexEntry entry = getEntry(luceneIndexName, liContext);
		if (entry == null) {
			// Returns null rather than an empty list, so callers can tell an unknown index from
			// one with no fields.
			return null;
		}
		IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, liContext, false);
		try {
			Iterator<FieldInfo> it = ReaderUtil.getMergedFieldInfos(reader).iterator();
			List<String> fields = Lists.newArrayList();
			while ( it.hasNext() ) {
				String fld = it.next().name;
				fields.add(fld);
			}
			return fields;
		} finally {
			reader.close();
		}
	}
}
