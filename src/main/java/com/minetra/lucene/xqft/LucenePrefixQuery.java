/*
 * Prefix query whose rewrite can cap expansion: terms with document frequency up to maxFreq are
 * accepted until maxExpandTermNumber have been taken, and the next such term ends enumeration with
 * a warning and an optional note to the debug writer. With cutoff on, the rewrite method is
 * wrapped in WholeIndexRewrite; with it off, both limits are Integer.MAX_VALUE and a
 * constant-score rewrite is used.
 */
package com.minetra.lucene.xqft;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.ToStringUtils;
import org.slf4j.Logger;

public class LucenePrefixQuery extends PrefixQuery {
	private static final Logger LOGGER = Loggers.getQueryLogger();

	private final int maxExpandTermNumber;
	private final int maxFreq;
	private final boolean cutoff;
	private final PrintWriter serverIndexDebug;

	/**
	 * cutoff is assigned before the setRewriteMethod calls below because the override reads it to
	 * decide whether to wrap.
	 */
	public LucenePrefixQuery(Term term, int maxExpandTermNumber, int maxFreq, boolean cutoff, PrintWriter serverIndexDebug) {
		super(term);
		this.cutoff = cutoff;
		this.serverIndexDebug = serverIndexDebug;
		if (cutoff) {
			this.maxExpandTermNumber = maxExpandTermNumber;
			this.maxFreq = maxFreq;
			setRewriteMethod(SCORING_BOOLEAN_QUERY_REWRITE);
		} 
		else {
			this.maxExpandTermNumber = Integer.MAX_VALUE;
			this.maxFreq = Integer.MAX_VALUE;//we don't want the query to cutoff
			setRewriteMethod(CONSTANT_SCORE_AUTO_REWRITE_DEFAULT);
			LOGGER.warn("No cutoff logic applied for LucenePrefixQuery");
		}
	}

	/**
	 * With cutoff, every rewrite method runs on the whole index as one segment, so the term limit
	 * and the document frequency check below hold for the whole index, not for each segment.
	 */
	@Override
	public void setRewriteMethod(RewriteMethod method) {
		// With cutoff on, every call wraps, including the constructor's, so a method set later is
		// wrapped too.
		super.setRewriteMethod(cutoff ? new WholeIndexRewrite(method) : method);
	}

	public static final class WholeIndexRewrite extends RewriteMethod {
		private final RewriteMethod method;

		public WholeIndexRewrite(RewriteMethod method) {
			this.method = method;
		}

		@Override
		public Query rewrite(IndexReader reader, MultiTermQuery query) throws IOException {
			// The wrapper presents all segments as one reader, giving the wrapped method merged
			// terms and index-wide document frequencies.
			return method.rewrite(SlowCompositeReaderWrapper.wrap(reader), query);
		}

		@Override
		public int hashCode() {
			return method.hashCode();
		}

		/**
		 * Delegating to the wrapped method makes wrappers of equal methods equal and hash alike.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof WholeIndexRewrite && method.equals(((WholeIndexRewrite) obj).method);
		}
	}

	@Override
	protected FilteredTermsEnum getTermsEnum(Terms terms, AttributeSource atts) throws IOException {
		TermsEnum termEnum = super.getTermsEnum(terms, atts);
		// With false there is no initial seek; the filter steps through whatever the prefix
		// enumeration yields.
		return new FilteredTermsEnum(termEnum, false) {
			private StringBuilder candidates;
			private int acceptedCount;
			
			@Override
			protected AcceptStatus accept(BytesRef term) {
				try {
					// Terms above maxFreq get NO and are not counted. With maxExpandTermNumber 3,
					// counts 0, 1 and 2 pass and the fourth qualifying term returns END, so cutoff
					// is reported only when more terms than the limit exist.
					if (docFreq() <= maxFreq) {
						if (acceptedCount++ < maxExpandTermNumber) {
							if(LOGGER.isTraceEnabled()) {
								if(candidates == null) {
									candidates = new StringBuilder();
									candidates.append("field: " + getPrefix().field() + " prefix: " + getPrefix().text() + " candidates: ");
								}
								candidates.append(term.utf8ToString()+",");
							}
							return AcceptStatus.YES;
						}
						else {
							if(LOGGER.isTraceEnabled()) {
								// Candidates reach the trace log only on this path; a null builder
								// means none was accepted, as with a limit of 0.
								if(candidates == null) {
									candidates = new StringBuilder();
									candidates.append("field: " + getPrefix().field() + " prefix: " + getPrefix().text() + " candidates: no candidate");
								}
								LOGGER.trace(candidates.toString());
							}
							if(serverIndexDebug != null) {
								serverIndexDebug.println("Cutoff has been applied to your wildcard query so the result may be smaller than expected");
							}
							// The anonymous object delays building the text until SLF4J formats
							// it, which happens only when warn is enabled.
							LOGGER.warn("{}",new Object() {
									@Override
									public String toString() {
										return "field:" + getPrefix().field() + " prefix:" + getPrefix().text() + " has been expanded into "
												+ maxExpandTermNumber + " terms, and has been cut off";
									}
								}
							);
							return AcceptStatus.END;
						}
					}
					else
						return AcceptStatus.NO;
				}
				catch (IOException e) {
					// An IO failure while reading docFreq surfaces as MinetraException code 2006.
					throw new MinetraException(MinetraException.IO_ERROR,"lucene internal IO error");
				}
			}
		};
	}

	@Override
	public String toString(String fld) {
		// The field argument is ignored; the output lists prefix, both limits, boost and the
		// cutoff flag.
		StringBuilder buffer = new StringBuilder();
		buffer.append("LucenePrefixQuery(");
		buffer.append(getPrefix().field());
		buffer.append(":");
		buffer.append(getPrefix().text());
		buffer.append(" ");
		buffer.append(maxExpandTermNumber);
		buffer.append(" ");
		buffer.append(maxFreq);
		buffer.append(" ");
		buffer.append(ToStringUtils.boost(getBoost()));
		buffer.append(" ");
		buffer.append("cutoff:"+cutoff);
		buffer.append(")");
		return buffer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Beyond the base query's state, only the two limits are mixed in; cutoff and the debug
		// writer are not.
		int result = super.hashCode();
		result = prime * result + maxExpandTermNumber;
		result = prime * result + maxFreq;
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
		LucenePrefixQuery other = (LucenePrefixQuery) obj;
		if (other.maxExpandTermNumber != maxExpandTermNumber)
			return false;
		if (other.maxFreq != maxFreq)
			return false;
		return true;
	}

}
