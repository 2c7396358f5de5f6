/*
 * Reads diagnostic facts about the sub-index entries of an external index for one transaction
 * session. Each lookup finds an entry by exact name in the descriptor's index info record, opens a
 * Lucene reader on it, and counts terms, documents or fields, or lists field names. A reader
 * opened here is closed in a finally block. A reader taken from an index snapshot stays open
 * because the snapshot keeps it. Entries can also be listed in ascending order of maximum LSN, and
 * blacklist nodes can be read by LSN.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;

public class LuceneIndexInspector
{
    /**
     * Every lookup reads the index info record and readers through this session.
     */
    private final TransactionSession session;

    public LuceneIndexInspector(TransactionSession session)
    {
        this.session = session;
    }

    protected LsnIndex.IndexNodeCursor getLsnCursor(ExternalIndexDescriptor liContext, String lsn)
    {
        // A null LSN selects nodes over the whole long range. Otherwise the text must parse as a
        // long, or a NumberFormatException is thrown.
        LsnIndex blLists = liContext.getBlackLists(session);
        if (lsn == null) {
            return blLists.nodesBetween(Long.MIN_VALUE, Long.MAX_VALUE);
        }

        return blLists.nodesAt(Long.parseLong(lsn));

    }

    // entries sorted by max LSN
    protected List<LuceneIndexEntry> listEntries(ExternalIndexDescriptor liContext, boolean allEntries)
    {
        List<LuceneIndexEntry> li;
        if (allEntries) {
            li = liContext.getIndexInfoRecord(session).listAll();
        } else {
            li = liContext.getIndexInfoRecord(session).listNotMerged();
        }
        // Sorting is done on a new list, so the list returned by the index info record is not
        // reordered.
        List<LuceneIndexEntry> list = Lists.newArrayList();
        list.addAll(li);
        Collections.sort(list, new Comparator<LuceneIndexEntry>()
        {
            // Gives ascending order, so max LSNs 7 and 3 become 3 then 7. Collections.sort is
            // stable, so entries with equal LSNs keep their record order.
            public int compare(LuceneIndexEntry ind1, LuceneIndexEntry ind2)
            {
                long maxLSN1 = ind1.getMaxLSN();
                long maxLSN2 = ind2.getMaxLSN();
                if (maxLSN1 > maxLSN2) {
                    return 1;
                } else if (maxLSN1 < maxLSN2) {
                    return -1;
                }
                return 0;
            }

        });
        return list;
    }

    protected TransactionSession getSession()
    {
        return session;
    }

    // count the terms of all fields in the entry
    protected int countTerms(String luceneIndexName, ExternalIndexDescriptor liContext) throws IOException
    {
        LuceneIndexEntry entry = findEntry(luceneIndexName, liContext);
        if (entry == null) {
            // Returns -1 when no entry has this name, so that case can be told apart from an index
            // with zero terms.
            return -1;
        }
        int numTerms = 0;
        IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, liContext, true);
        try {
            Fields fields = MultiFields.getFields(reader);
            if (fields != null) {
                // Terms are counted per field, so the same text indexed in two fields counts
                // twice.
                for (String f : fields) {
                    Terms terms = fields.terms(f);
                    TermsEnum termsEnum = terms.iterator(null);
                    if (termsEnum != null) {
                        while (termsEnum.next() != null) {
                            numTerms++;
                        }
                    }
                }
            }
        } finally {
            reader.close();
        }
        return numTerms;
    }
    
    protected int countDocuments(String luceneIndexName, ExternalIndexDescriptor liContext, IndexSnapshotManager.IndexSnapshot liSnapshot) throws IOException
    {
        LuceneIndexEntry entry = findEntry(luceneIndexName, liContext);
        if (entry == null) {
            return -1;
        }
        
        IndexReader reader = getReader(liSnapshot, luceneIndexName, liContext);
        // The reader was opened here only if it is not one of the snapshot's sub-readers. Only
        // such a reader is closed, because the snapshot's readers must stay open for its other
        // users.
        boolean fromSnapshot = Arrays.asList(liSnapshot.getSubReaders()).contains(reader);
        try {
            // numDocs leaves deleted documents out of the count.
            return reader.numDocs();
        } finally {
            if (!fromSnapshot) {
                reader.close();
            }
        }
    }
    
    protected LuceneIndexEntry findEntry(String luceneIndexName, ExternalIndexDescriptor liContext)
    {
        // A linear scan over all entries, merged or not, that returns the first entry whose name
        // matches exactly.
        IterableIterator<LuceneIndexEntry> entries = liContext.getIndexInfoRecord(session).iterateAll();
        for (LuceneIndexEntry entry : entries) {
            if (entry.getEntryName().equals(luceneIndexName)) {
                return entry;
            }
        }
        return null;
    }

    protected int countFields(String luceneIndexName, ExternalIndexDescriptor liContext) throws IOException
    {
        LuceneIndexEntry entry = findEntry(luceneIndexName, liContext);
        if (entry == null) {
            return -1;
        }
        // The reader is opened without caching the term index because only field metadata is read.
        IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, liContext, false);
        FieldInfos fields;
        try {
            fields = MultiFields.getMergedFieldInfos(reader);
        } finally {
            reader.close();
        }
        if (fields == null) {
            // Returns 0 when there is no merged field info, but -1 when the entry is not found.
            return 0;
        }
        return fields.size();
    }

    protected List<String> listFieldNames(String luceneIndexName, ExternalIndexDescriptor liContext) throws IOException
    {
        LuceneIndexEntry entry = findEntry(luceneIndexName, liContext);
        if (entry == null) {
            // Returns null for an unknown entry, and an empty list for an entry that has no
            // fields.
            return null;
        }
        IndexReader reader = LuceneIndexEntry.openIndexReader(session, entry, liContext, false);
        List<String> fields = Lists.newArrayList();
        try {
            Iterator<FieldInfo> it = MultiFields.getMergedFieldInfos(reader).iterator();
            while (it.hasNext()) {
                FieldInfo fld = it.next();
                String fldName = fld.name;
                fields.add(fldName);
            }
        } finally {
            reader.close();
        }
        return fields;
    }
    
    protected IndexReader getReader(IndexSnapshotManager.IndexSnapshot liSnapshot, String luceneIndexName, ExternalIndexDescriptor liCtx) throws IOException
    {
        LuceneIndexEntry entry = findEntry(luceneIndexName, liCtx);
        if (entry == null) {
            return null;
        }
        
        IndexReader reader = null;
        
        // A sub-reader of the snapshot is reused only if it is a FilteredCompositeReader with the
        // same index name.
        for (IndexReader ir: liSnapshot.getSubReaders()) {
            if (ir instanceof FilteredCompositeReader) {
                String indexName = ((FilteredCompositeReader)ir).getIndexName();
                if (indexName.equals(luceneIndexName)) {
                    reader = ir;
                    break;
                }
            }
        }
        
        if (reader == null) {
            // A reader opened here is not part of the snapshot, so the caller must close it, as
            // countDocuments does.
            reader = LuceneIndexEntry.openIndexReader(session, entry, liCtx, true);
        }
          
        return reader;
    }
}
