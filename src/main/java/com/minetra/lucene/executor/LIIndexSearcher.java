/*
 * An IndexSearcher that, before search, explain, doc and numDocs, makes sure the LIDirectoryImpl
 * under its reader is bound to this searcher's session. The constructor finds one LIDirectoryImpl
 * in the reader tree. On each call, that directory's session transaction id is compared with this
 * session's. If no session is set or the ids differ, every leaf reader is rebound through
 * LuceneExternalIndex.setDirectoryLocals. A reader without an LIDirectoryImpl skips the check
 * entirely.
 */
package com.minetra.lucene.executor;

import com.minetra.kernel.Session;
import com.minetra.lucene.store.LIDirectoryImpl;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;

public class LIIndexSearcher extends IndexSearcher {
	private final Session session;
	/**
	 * Only this one directory is checked, but a mismatch rebinds all leaves. It therefore serves
	 * as the indicator for the whole reader tree.
	 */
	private final LIDirectoryImpl subDirForLocalsCheck;

	public LIIndexSearcher(IndexReader r, Session session) {
		super(r);
		this.session = session;
		this.subDirForLocalsCheck = getIndexReaderDirectoryImpl(r);

	}

	@Override
	public void search(Query query, Collector results) throws IOException {
		setDirectoryLocalsIfNecessary();
		super.search(query, results);
	}

	@Override
	public Explanation explain(Query query, int doc) throws IOException {
		setDirectoryLocalsIfNecessary();
		return super.explain(query, doc);
	}

	@Override
	public Document doc(int docID) throws IOException {
		setDirectoryLocalsIfNecessary();
		return super.doc(docID);
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	public int numDocs() {
		setDirectoryLocalsIfNecessary();
		return getIndexReader().numDocs();
	}

	private void setDirectoryLocalsIfNecessary() {
		if (subDirForLocalsCheck != null) {
			// For example, a directory bound to transaction 7 while this session is transaction 9
			// triggers a rebind of all leaves to 9. A matching id skips the walk.
			if (subDirForLocalsCheck.getSession() == null
					|| subDirForLocalsCheck.getSession().getTransactionId() != session.getTransactionId()) {
				setIndexReaderLocals(getIndexReader());

			}
		}
	}

	/**
	 * Recurses through nested MultiReaders so every leaf reader gets the session, not just the
	 * top-level children.
	 */
	private void setIndexReaderLocals(IndexReader reader) {
		if (reader instanceof MultiReader) {
			MultiReader mReader = (MultiReader) reader;
			for (IndexReader r : mReader.getSequentialSubReaders()) {
				setIndexReaderLocals(r);
			}
		} else {
			LuceneExternalIndex.setDirectoryLocals(reader, session);
		}
	}

	/**
	 * Depth-first search that returns the first LIDirectoryImpl found among the leaves, descending
	 * into nested MultiReaders. Returns null when no leaf uses one.
	 */
	private LIDirectoryImpl getIndexReaderDirectoryImpl(IndexReader reader) {
		if (reader instanceof MultiReader) {
			MultiReader mReader = (MultiReader) reader;
			for (IndexReader r : mReader.getSequentialSubReaders()) {
				if (!(r instanceof MultiReader)) {
					Directory d = r.directory();
					if (d instanceof LIDirectoryImpl) {
						return (LIDirectoryImpl) r.directory();
					}
				} else {
					LIDirectoryImpl d = getIndexReaderDirectoryImpl(r);
					if (d != null) {
						return d;
					}
				}
			}
		} else {
			Directory d = reader.directory();
			assert (d != null);
			if (d instanceof LIDirectoryImpl) {
				return (LIDirectoryImpl) d;
			}
		}
		return null;
	}

}
