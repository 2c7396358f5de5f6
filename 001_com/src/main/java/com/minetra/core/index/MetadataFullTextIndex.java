/*
 * Builds a full-text index over metadata entry values. Each value is tokenized by a Lucene
 * analyzer, each token is expanded into its term variants, and the resulting postings point at the
 * entry's page-and-slot. Entries arrive either in bulk through addKeyEntry with an IndexBuilder,
 * or one at a time through applyChange, which applies its posting directly. Option bits select
 * behavior: 0x400000 stores positions, 0x10000000 offsets, 0x2000000 normalizes, and 0x1000000
 * allows leading wildcards. Legacy positions are used only when 0x4000000 is clear, and the
 * factory always sets it.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.index.fts.TermPositionUtil;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.MetadataEntry;

import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

class MetadataFullTextIndex extends PersistentIndex implements FullTextSearchable {
    private Analyzer analyzer;

    MetadataFullTextIndex(Page page, int slot) {
        super(page, slot);
    }

    static MetadataFullTextIndex createMetadataFullTextIndex(final SegmentBackedNode context, String name, int options, String keyName, String analyzerClassName, MinetraExternalIndexConfigurationIf plugin) {
        // Type code 10 and the plugin configuration, serialized to a string, are persisted with
        // the index. The same plugin object is then attached.
        final MetadataFullTextIndex index = create(context, 10,
                name,
                options | 0x4000000,
                keyName,
                analyzerClassName,
                serializeConfigToString(plugin));
        index.attach(context, context.getSegmentRefObject(), plugin);
        return index;
    }

    @Override
    int getValueType() {
        return 0;
    }

    /** @return <code>true</code> if positions of tokens should be stored in this index */
    @Override
    boolean storesPositions() {
        return (getOptions() & 0x400000) != 0;
    }

    @Override
    public boolean storesOffsets() {
        return (getOptions() & 0x10000000) != 0;
    }

    @Override
    boolean isNormalized() {
        return (getOptions() & 0x2000000) != 0;
    }

    private boolean lacksPositionFlag() {
        // True only for indexes whose options lack 0x4000000, a bit that
        // createMetadataFullTextIndex always adds.
        return (getOptions() & 0x4000000) == 0;
    }

    private Analyzer createAnalyzer() {
        String analyzerClassName = getAnalyzerClassName();
        // With no analyzer class name, the standard analyzer is configured from the index options.
        // Otherwise the named class is loaded through the session.
        if (analyzerClassName == null)
            return new MinetraStandardAnalyzer(getOptions());
        else
            return FullTextIndex.loadAnalyzer(getSession(), analyzerClassName);
    }

    @Override
    public Analyzer getAnalyzer() {
        // Built lazily on first use and reused by every later tokenize call.
        if (analyzer == null)
            analyzer = createAnalyzer();
        return analyzer;
    }

    @Override
    FTSpecBase getFullTextSpec() {
        return new FTSpecBase(getOptions(), getAnalyzerClassName());
    }

    TokenStream tokenize(final String text) {
        final Reader reader = new StringReader(text);
        final Analyzer analyzer = getAnalyzer();
        // No field name is passed, so the analyzer receives null as the field.
        return analyzer.tokenStream(null, reader);
    }

    private void indexEntry(MetadataEntry entry, String key, final IndexBuilder creator, MinetraIndex.ChangeType change) {
        int position = 0;
        long value = entry.getPageAndSlot();
        List<TermWithPosition> termSet = null;

        // For a removal when values are stored, tokenizing is skipped, so the posting gets a null
        // term list and position stays 0.
        boolean needTokenization = !isValueStored() || change != MinetraIndex.ChangeType.REMOVE;
        if (needTokenization) {
            final List<TermWithPosition> terms = Lists.newArrayList();

            final boolean hasLegacyPositions = lacksPositionFlag();
            final TokenStream ts = tokenize(key);
            // addTerms fills terms from the token stream and returns the updated position, which
            // is handed on with the posting.
            position = TermPositionUtil.addTerms(ts, terms, hasLegacyPositions, position, storesOffsets());

            boolean allowLeadingWildcard = getAllowLeadingWildcard();
            termSet = Lists.newArrayList();
            for (TermWithPosition tp : terms) {
                int position0 = tp.getPosition();
                // One token can yield several terms. Each keeps the token's position and its
                // shifted flag.
                for (String term : FullTextIndex.termVariants(tp.getToken(), allowLeadingWildcard)) {
                    if (tp.isShifted())
                        termSet.add(new TermWithPosition(term, position0, true));
                    else
                        termSet.add(new TermWithPosition(term, position0));
                }
            }
        }

        final PostingSimple posting = new PostingSimple(termSet);

        // applyChange passes a null builder, so single changes are applied at once. Bulk builds
        // feed the builder instead.
        if (creator == null) {
            applyPosting(posting, value, position, change);
        } else {
            creator.processNode(posting, value, position);
        }
    }

    @Override
    void addKeyEntry(IndexBuilder creator, String key, MetadataEntry value) {
        indexEntry(value, key, creator, MinetraIndex.ChangeType.ADD);
    }

    @Override
    void applyChange(MetadataEntry entry, MinetraIndex.ChangeType add) {
        final String key = entry.getValue();
        indexEntry(entry, key, null, add);
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public String toString() {
        return "Metadata full text index [" + getKeyName() + "]";
    }

    @Override
    public Iterator<Item> filter(Iterator<Item> result, TokenSource2 query) {
        // Results pass through unchanged, with no extra filtering against the query.
        return result;
    }

    @Override
    public boolean getAllowLeadingWildcard() {
        return (getOptions() & 0x1000000) != 0;
    }

    @Override
    String getTypeName() {
        return "metadatafulltextindex";
    }

    @Override
    public MinetraIndex.Info getElementProvider() {
        return new MetadataFullTextInfo(this);
    }

    private static final class MetadataFullTextInfo extends MetadataKeyIndex.KeyedSerializer {

        private MetadataFullTextInfo(MetadataFullTextIndex index) {
            super(index);
        }

        @Override
        public MinetraElementIf elementFor(MinetraDocumentIf doc) {
            final MinetraElementIf e = super.elementFor(doc);
            // The element built by KeyedSerializer is passed through writeFlags before it is
            // returned.
            writeFlags(e);
            return e;
        }
    }
}
