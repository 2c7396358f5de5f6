package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexIf;

/**
 * Implements attributes typical for a full text index and provides methods which subclasses can use to share common behaviour.
 *
 */
public abstract class BaseFullTextIndexAntTask extends AddIndexTask {

	private String analyzer;
	private boolean alltext;
	/**
	 * Phrases, lowercase, stopwords and scoring default to true. The other flags default to false.
	 */
	private boolean supportPhrases = true;
	private boolean leadingWildcard;
	private boolean lowercase = true;
	private boolean stopwords = true;
	private boolean supportScoring = true;

	private boolean includeAttributes;

	private boolean includeStartEndTokens;

	/**
	 * An empty analyzer attribute counts the same as an unset one. Both return null.
	 */
	protected String getAnalyzer() {
		if ((analyzer == null) || analyzer.isEmpty()) {
			return null;
		}
		return analyzer;
	}

	/**
	 * Sets the analyzer to be used by the index.
	 *
	 * @param analyzer
	 *            the analyzer to be used by the index
	 */
	public void setAnalyzer(final String analyzer) {
		this.analyzer = analyzer;
	}

	private boolean isAlltext() {
		return alltext;
	}

	/**
	 * Indicates if alltext search should be supported.
	 *
	 * @param alltext
	 *            true if all text can be searched for
	 */
	public void setAlltext(final boolean alltext) {
		this.alltext = alltext;
	}

	private boolean isSupportPhrases() {
		return supportPhrases;
	}

	/**
	 * Indicates if phrase support should be available (searching for more than one token).
	 *
	 * @param supportphrases
	 *            true if phrased search should be supported
	 */
	public void setSupportphrases(final boolean supportphrases) {
		this.supportPhrases = supportphrases;
	}

	private boolean isLeadingWildcard() {
		return leadingWildcard;
	}

	/**
	 * Indicates if this index includes attributes.
	 *
	 * @param includeattributes
	 *            true if attributes should be included
	 */
	public void setIncludeattributes(final boolean includeattributes) {
		this.includeAttributes = includeattributes;
	}

	private boolean isIncludeAttributes() {
		return includeAttributes;
	}

	/**
	 * Indicates if this index adds start and end tokens.
	 *
	 * @param includestartendtokens
	 *            true if start and end tokens should be added
	 */
	public void setIncludestartendtokens(final boolean includestartendtokens) {
		this.includeStartEndTokens = includestartendtokens;
	}

	private boolean isIncludeStartEndTokens() {
		return includeStartEndTokens;
	}

	/**
	 * Indicates if this index supports prefix wildcards.
	 *
	 * @param supportprefixwildcard
	 *            true if prefix wildcard should be supported
	 * @deprecated use {@link #setLeadingwildcard(boolean)}
	 */
	@Deprecated
	public void setSupportprefixwildcard(final boolean supportprefixwildcard) {
		this.leadingWildcard = supportprefixwildcard;
	}

	/**
	 * Indicates if this index supports prefix wildcards at start enabling '*something' lookups.
	 *
	 * @param leadingWildcard
	 *            true if prefix wildcard should be supported
	 */
	public void setLeadingwildcard(final boolean leadingWildcard) {
		this.leadingWildcard = leadingWildcard;
	}

	private boolean isLowercase() {
		return lowercase;
	}

	/**
	 * Indicates if this index will lowercase all tokens indexed in it.
	 *
	 * @param lowercase
	 *            true if the index will lowercase all tokens
	 */
	public void setLowercase(final boolean lowercase) {
		this.lowercase = lowercase;
	}

	private boolean isStopwords() {
		return stopwords;
	}

	/**
	 * Indicates if the index will ignore stopword and skip them during indexing
	 *
	 * @param stopwords
	 *            true if stopwords handling should be done
	 */
	public void setStopwords(final boolean stopwords) {
		this.stopwords = stopwords;
	}

	/**
	 * Indicates if the index will keep information needed for score calculation.
	 *
	 * @param supportscoring
	 *            true if the index will keep information needed for score calculation
	 */
	public void setSupportscoring(final boolean supportscoring) {
		this.supportScoring = supportscoring;
	}

	private boolean isSupportScoring() {
		return supportScoring;
	}

	/**
	 * Each enabled flag ORs in its own bit. With only the defaults on, the bits added are 0x400000
	 * | 0x20000000 | 0x40000000 | 0x2000000 = 0x62400000. That value is combined with
	 * super.getOptions().
	 */
	@Override
	protected int getOptions() {
		int options = super.getOptions();
		if (isAlltext()) {
			options |= MinetraIndexIf.FTI_GET_ALL_TEXT;
		}
		if (isSupportPhrases()) {
			options |= MinetraIndexIf.FTI_SUPPORT_PHRASES;
		}
		if (isLeadingWildcard()) {
			options |= MinetraIndexIf.FTI_LEADING_WILDCARD_SEARCH;
		}
		if (isLowercase()) {
			options |= MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE;
		}
		if (isStopwords()) {
			options |= MinetraIndexIf.FTI_SA_FILTER_ENGLISH_STOP_WORDS;
		}
		if (isSupportScoring()) {
			options |= MinetraIndexIf.FTI_SUPPORT_SCORING;
		}
		if (isIncludeAttributes()) {
			options |= MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES;
		}
		if (isIncludeStartEndTokens()) {
			options |= MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS;
		}
		return options;
	}
}
