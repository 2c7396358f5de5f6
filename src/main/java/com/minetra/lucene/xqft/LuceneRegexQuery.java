/*
 * Regular-expression query whose rewrite accepts terms with document frequency up to maxDocFreq
 * until maxTermCount have been taken, then ends enumeration on the next such term with a warning
 * and an optional debug-writer note. It always uses the scoring boolean rewrite and, unlike
 * LucenePrefixQuery, does not wrap it for whole-index counting.
 */
package com.minetra.lucene.xqft;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.ToStringUtils;
import org.slf4j.Logger;

public class LuceneRegexQuery extends RegexpQuery {
	private static final Logger LOGGER = Loggers.getQueryLogger();

	private final int maxTermCount;
	private final int maxDocFreq;
	private final PrintWriter serverIndexDebug;

	public LuceneRegexQuery(Term term) {
		// Integer.MAX_VALUE for both limits and no debug writer means, in practice, no cap.
		this(term, Integer.MAX_VALUE, Integer.MAX_VALUE, null);
	}

	public LuceneRegexQuery(Term term, int maxTermCount, int maxDocFreq, PrintWriter serverIndexDebug) {
		super(term);
		this.maxTermCount = maxTermCount;
		this.maxDocFreq = maxDocFreq;
		this.serverIndexDebug = serverIndexDebug;
		setRewriteMethod(SCORING_BOOLEAN_QUERY_REWRITE);
	}

	@Override
	protected FilteredTermsEnum getTermsEnum(Terms terms, AttributeSource atts) throws IOException {
		TermsEnum termEnum = super.getTermsEnum(terms, atts);
		// A new filter, and so a new acceptedCount, is built for every terms source this is called
		// with.
		return new FilteredTermsEnum(termEnum, false) {
			private StringBuilder candidates;
			private int acceptedCount;

			@Override
			protected AcceptStatus accept(BytesRef termBytes) {
				try {
					// Same rule as the prefix query: frequent terms are skipped without counting;
					// with maxTermCount 2, the first two qualifying terms pass and the third
					// returns END.
					if (docFreq() <= maxDocFreq) {
						if (acceptedCount++ < maxTermCount) {
							if(LOGGER.isTraceEnabled()) {
								if(candidates == null) {
									candidates = new StringBuilder();
									candidates.append("field: " + term.field() + " regex: " + term.text() + " candidates: ");
								}
								candidates.append(termBytes.utf8ToString()+",");
							}
							return AcceptStatus.YES;
						}
						else {
							if(LOGGER.isTraceEnabled()) {
								// The trace log gets the candidates only when the cap is hit; a
								// null builder means no term was accepted.
								if(candidates == null) {
									candidates = new StringBuilder();
									candidates.append("field: " + term.field() + " regex: " + term.text() + " candidates: no candidates");
								}
								LOGGER.trace(candidates.toString());
							}
							if(serverIndexDebug != null) {
								serverIndexDebug.println("Cutoff has been applied to your wildcard query so the result may be smaller than expected");
							}
							// The message is built only if SLF4J formats the argument, that is
							// when warn is enabled.
							LOGGER.warn("{}",new Object() {
									@Override
									public String toString() {
										return "field:" + term.field() + " regex:" + term.text() + " has been expanded into "
												+ maxTermCount + " terms, and has been cut off";
									}
								}
							);
							return AcceptStatus.END;
						}
					}
					else {
						return AcceptStatus.NO;
					}
				}
				catch (IOException e) {
					// IO errors from docFreq are rethrown as MinetraException code 2006.
					throw new MinetraException(MinetraException.IO_ERROR,"lucene internal IO error");
				}
			}
		};
	}

	@Override
	public String toString(String fld) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("LuceneRegexQuery(");
		// term is the protected field inherited from the regexp query base, holding the field and
		// the pattern.
		buffer.append(term.field());
		buffer.append(":");
		buffer.append(term.text());
		buffer.append(" ");
		buffer.append(maxTermCount);
		buffer.append(" ");
		buffer.append(maxDocFreq);
		buffer.append(" ");
		buffer.append(ToStringUtils.boost(getBoost()));
		buffer.append(")");
		return buffer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Only the two limits are added to the base query's hash and equality; the debug writer is
		// ignored.
		int result = super.hashCode();
		result = prime * result + maxTermCount;
		result = prime * result + maxDocFreq;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LuceneRegexQuery other = (LuceneRegexQuery) obj;
		if (other.maxTermCount != maxTermCount)
			return false;
		if (other.maxDocFreq != maxDocFreq)
			return false;

		return true;
	}

}
