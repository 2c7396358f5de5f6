/*
 * Full-text index over metadata entry values. Each entry's string is tokenized with either the
 * named analyzer class or the standard analyzer. Every token is then expanded into rotated terms,
 * and the resulting term list is posted against the entry's page-and-slot together with the end
 * position. Option bits control positions, start and end markers, text length and leading
 * wildcards. Bulk creation (addInitialValue with an IndexCreator) and incremental changes (update,
 * through addOrRemove) both go through updateValue.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.core.index.fts.TokenStreamWithStartAndEndMarkerUtility;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

class MinetraMetadataFullTextIndex extends MinetraMetadataFullTextIndexStore implements MinetraFullTextIndexIf {

	MinetraMetadataFullTextIndex(Page p, int s) {
		super(p, s);
	}

	static MinetraMetadataFullTextIndex createMinetraMetadataFullTextIndex(DomLibraryChild lc, String name, int options, String keyName, String analyzer, MinetraExternalIndexConfigurationIf configuration) {
		// Newly created indexes get bit 0x4000000, so hasLegacyPositions is false for them;
		// indexes whose stored options lack that bit keep legacy positions.
		MinetraMetadataFullTextIndex retval = createMinetraMetadataFullTextIndex(lc, 10, name, options | 0x4000000, keyName, analyzer,
				serializeConfiguration(configuration));
		retval.init(lc, lc.getChildSegment(), configuration);
		return retval;
	}

	@Override
	int getIndexType() {
		return 0;
	}

	@Override
	boolean hasPosition() {
		return (getOptions() & 0x400000) != 0;
	}

	@Override
	public boolean includeStartEndFlags() {
		return (getOptions() & 0x10000000) != 0;
	}

	@Override
	boolean hasTextLength() {
		return (getOptions() & 0x2000000) != 0;
	}

	private boolean hasLegacyPositions() {
		return (getOptions() & 0x4000000) == 0;
	}

	/**
	 * Built on the first call to getAnalyzer and then reused for as long as this index object
	 * lives.
	 */
	private Analyzer cachedAnalyzer;

	/**
	 * When no class name is stored, the standard analyzer is configured from the option bits;
	 * otherwise the named class is instantiated.
	 */
	private Analyzer createAnalyzer() {
		final String analyzerClassName = getAnalyzerClassName();
		if (analyzerClassName == null) {
			return new MinetraStandardAnalyzer(getOptions());
		} else {
			return MinetraFullTextIndex.instantiateAnalyzer(getSession(), analyzerClassName);
		}
	}

	@Override
	public Analyzer getAnalyzer() {
		if (cachedAnalyzer == null) {
			cachedAnalyzer = createAnalyzer();
		}
		return cachedAnalyzer;
	}

	@Override
	FTSpecBase getFTSpecForLegacyIndex() {
		return new FTSpecBase(getOptions(), getAnalyzerClassName());
	}

	TokenStream getTokenStream(String value) {
		final Reader reader = new StringReader(value);
		final Analyzer analyzer = getAnalyzer();
		return analyzer.tokenStream(null, reader);
	}

	private void updateValue(MetadataEntry value, String keyStr, IndexCreator indexCreator, ChangeType change) {

		// Stays 0 when tokenization is skipped, so a removal by value passes 0 as the length.
		int position = 0;
		final long oid = getIndexValue(value);
		List<TermWithPosition> termSet = null;
		// Tokenization is skipped only for a REMOVE when canRemoveByValue is true. For example,
		// REMOVE with canRemoveByValue true gives false, while ADD always gives true. When it is
		// skipped, termSet stays null.
		final boolean needTokenization = !canRemoveByValue() || change != ChangeType.REMOVE;

		if (needTokenization) {
			final List<TermWithPosition> terms = Lists.newArrayList();
			final boolean hasLegacyPositions = hasLegacyPositions();

			final TokenStream ts = getTokenStream(keyStr);
			// Appends the tokens to terms and returns the position after the last one, which
			// becomes the length posted with the entry.
			position = TokenStreamWithStartAndEndMarkerUtility.addTokenStream(ts, terms, hasLegacyPositions, position, includeStartEndFlags());

			final boolean allowLeadingWildcard = getAllowLeadingWildcard();
			termSet = Lists.newArrayList();
			for (final TermWithPosition tp : terms) {
				final int position0 = tp.getPosition();
				// Every rotated variant keeps the token's position and its shifted flag.
				for (final String term : MinetraFullTextIndex.rotatedTermList(tp.getToken(), allowLeadingWildcard)) {
					if (tp.shifted()) {
						termSet.add(new TermWithPosition(term, position0, true));
					} else {
						termSet.add(new TermWithPosition(term, position0));
					}
				}
			}
		}

		final PostingSimple posting = new PostingSimple(termSet);
		// A null creator means an incremental change; with a creator this is a bulk build, where
		// only additions occur.
		if (indexCreator == null) {
			addOrRemove(posting, oid, position, change);
		} else {
			indexCreator.add(posting, oid, position);
		}
	}

	@Override
	void addInitialValue(IndexCreator indexCreator, String key, MetadataEntry value) {
		updateValue(value, key, indexCreator, ChangeType.ADD);
	}

	@Override
	void update(MetadataEntry value, ChangeType change) {
		// Takes the text from the entry itself, whereas addInitialValue receives it from its
		// caller.
		final String keyStr = value.getValue();
		updateValue(value, keyStr, null, change);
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
	public Iterator<XQueryValueIf> filterDuplicateKeys(Iterator<XQueryValueIf> result, FullTextQuery query) {
		// Results are returned unchanged.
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
	public IndexDefinitionInfo getIndexDefinitionInfo() {
		return new MinetraMetadataFullTextIndexDefinitionInfo(this);
	}

	/**
	 * Adds the full-text attributes on top of the metadata key attribute set by the parent class.
	 */
	private static final class MinetraMetadataFullTextIndexDefinitionInfo extends MinetraMetadataIndex.MinetraMetadataIndexDefinitionInfo {
		private MinetraMetadataFullTextIndexDefinitionInfo(MinetraMetadataFullTextIndex index) {
			super(index);
		}

		@Override
		public MinetraElementIf getXmlDefinition(MinetraDocumentIf document) {
			final MinetraElementIf elem = super.getXmlDefinition(document);
			setFullTextXmlAttributes(elem);
			return elem;
		}

	}
}
