/*
 * Defines six shared, frozen Lucene field types, all indexed and none stored. They differ in three
 * settings: whether the value is tokenized, whether norms are kept, and whether postings record
 * only documents or also frequencies and positions. The constants are built once in the static
 * initializer and the class cannot be instantiated.
 */
package com.minetra.lucene.subpath;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.FieldInfo.IndexOptions;

public final class IndexFieldTypes {
	public final static FieldType KEYWORD_DOCS;
	public final static FieldType KEYWORD_DOCS_NO_NORMS;
	public final static FieldType TEXT_POSITIONS;
	public final static FieldType KEYWORD_POSITIONS;
	public final static FieldType TEXT_POSITIONS_NO_NORMS;
	public final static FieldType KEYWORD_POSITIONS_NO_NORMS;
	
	static {
		// Untokenized and docs-only: a whole value is one term, and a match records only which
		// documents contain it, not how often or where.
		KEYWORD_DOCS = new FieldType();
		KEYWORD_DOCS.setIndexed(true);
		KEYWORD_DOCS.setStored(false);
		KEYWORD_DOCS.setOmitNorms(false);
		KEYWORD_DOCS.setTokenized(false);
		// it's an index only field, no need to store frequencies:
		KEYWORD_DOCS.setIndexOptions(IndexOptions.DOCS_ONLY);
		// After freeze() any further setter call on this type throws, so callers that share the
		// constant cannot change its settings.
		KEYWORD_DOCS.freeze();
		
		KEYWORD_DOCS_NO_NORMS = new FieldType();
		KEYWORD_DOCS_NO_NORMS.setIndexed(true);
		KEYWORD_DOCS_NO_NORMS.setStored(false);
		// Same as KEYWORD_DOCS except that norms are omitted, so no per-field length normalization
		// value is kept for scoring.
		KEYWORD_DOCS_NO_NORMS.setOmitNorms(true);
		KEYWORD_DOCS_NO_NORMS.setTokenized(false);
		// it's an index only field, no need to store frequencies:
		KEYWORD_DOCS_NO_NORMS.setIndexOptions(IndexOptions.DOCS_ONLY);
		KEYWORD_DOCS_NO_NORMS.freeze();
		
		// Tokenized with frequencies and positions, which is the postings level Lucene needs for
		// phrase and proximity matching over analyzed text.
		TEXT_POSITIONS = new FieldType();
		TEXT_POSITIONS.setIndexed(true);
		TEXT_POSITIONS.setStored(false);
		TEXT_POSITIONS.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		TEXT_POSITIONS.setOmitNorms(false);
		TEXT_POSITIONS.setTokenized(true);
		TEXT_POSITIONS.freeze();
		
		// Keeps positions like TEXT_POSITIONS but indexes the whole value as a single untokenized
		// term.
		KEYWORD_POSITIONS = new FieldType();
		KEYWORD_POSITIONS.setIndexed(true);
		KEYWORD_POSITIONS.setStored(false);
		KEYWORD_POSITIONS.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		KEYWORD_POSITIONS.setOmitNorms(false);
		KEYWORD_POSITIONS.setTokenized(false);
		KEYWORD_POSITIONS.freeze();
		
		// Each NO_NORMS variant copies its counterpart's index options and tokenization and
		// differs only in setOmitNorms(true).
		TEXT_POSITIONS_NO_NORMS = new FieldType();
		TEXT_POSITIONS_NO_NORMS.setIndexed(true);
		TEXT_POSITIONS_NO_NORMS.setStored(false);
		TEXT_POSITIONS_NO_NORMS.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		TEXT_POSITIONS_NO_NORMS.setOmitNorms(true);
		TEXT_POSITIONS_NO_NORMS.setTokenized(true);
		TEXT_POSITIONS_NO_NORMS.freeze();
		
		KEYWORD_POSITIONS_NO_NORMS = new FieldType();
		KEYWORD_POSITIONS_NO_NORMS.setIndexed(true);
		KEYWORD_POSITIONS_NO_NORMS.setStored(false);
		KEYWORD_POSITIONS_NO_NORMS.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		KEYWORD_POSITIONS_NO_NORMS.setOmitNorms(true);
		KEYWORD_POSITIONS_NO_NORMS.setTokenized(false);
		KEYWORD_POSITIONS_NO_NORMS.freeze();
	}
	
	/**
	 * The private constructor leaves the static constants as the only use of this class.
	 */
	private IndexFieldTypes() {}
}
