package com.minetra.xquery.fts.queryparser;

import static com.google.common.collect.Lists.newArrayList;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.minetra.core.index.TermWithPosition;
import com.minetra.core.index.fts.TermWithPositionCollector;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf.Terms;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf.ThesaurusTerm;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.ThesaurusTermImpl;
import com.minetra.xquery.context.FunctionCallCache;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.AmbiguousQuery;
import com.minetra.xquery.fts.search.BooleanClause;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.FuzzyQuery;
import com.minetra.xquery.fts.search.PhraseQuery;
import com.minetra.xquery.fts.search.PhraseTermsImpl;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.PrefixQuery;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.QueryType;
import com.minetra.xquery.fts.search.SingleTermImpl;
import com.minetra.xquery.fts.search.TermQuery;
import com.minetra.xquery.fts.search.TimesFilterQuery;
import com.minetra.xquery.fts.search.WildcardQuery;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public final class QueryBuilder {

	/**
	 * Default weight value
	 */
	private static final float defaultWeight = 1.0f;
	/**
	 * Maximum allowed weight value
	 */
	private static final float maxWeight = 1000.0f;

	/**
	 * Private constructor for utility class
	 */
	private QueryBuilder() {
	}

	/**
	 * Convert any USER-INPUT wildcard pattern to our internal notation
	 * 
	 * @param in
	 *            the string to be converted, its wildcards are ?, *
	 * @return the converted pattern containing wildcards in internal
	 *         representation.
	 */
	static String toInternalWildcards(String in) {
		int i = 0;
		int length = in.length();

		StringBuilder out = new StringBuilder(length);
		do {
			final char c = in.charAt(i);

			switch (c) {
			// A backslash makes the next character literal. A trailing backslash adds nothing. For
			// example "a\*b*" gives "a*b" followed by the internal '*'.
			case '\\': /* escape next character */
				i++; /* skip this character */
				if (i < length) {
					out.append(in.charAt(i));
				}

				break;

			case '?':
				out.append('\ufffe'); /* internal representation of '?' */

				break;

			case '*':
				out.append('\uffff'); /* internal representation of '*' */

				break;

			default:
				out.append(c);

				break;
			} /* switch */
		} while (++i < length);

		return out.toString();
	}

	/**
	 * Convert any USER-INPUT regex pattern to our internal notation.
	 * <P>
	 * In the input pattern, '.' may be followed by '+', '*', '?', or a definition
	 * of a range {int, int} which will be replaced by special characters; '.'
	 * followed by any other character will be replaced by 0xFFFE: like '?' in the
	 * regular wildcard case. The character '\' will "escape" any character: it
	 * will never have a special meaning.
	 * 
	 * @param in
	 *            the input pattern
	 * @return the converted pattern, with all its wildcard characters in internal
	 *         format
	 */
	public static String toInternalPattern(String in) {
		int i = 0;

		int length = in.length();

		if (length == 0)
			return "";

		StringBuilder out = new StringBuilder(length);

		do {
			boolean handlerFound = true;

			final char c = in.charAt(i);

			// Only '\' and '.' are special here. A bare '*', '+' or '?' is copied unchanged, while
			// ".*" maps to the same internal '*' as the wildcard form.
			switch (c) {
			case '\\':
				i++; /* skip this character */

				if (i < length) {
					out.append(in.charAt(i)); /* escaped character */
				}

				break;

			case '.':
				if (i + 1 < length) {
					final char c2 = in.charAt(i + 1);

					switch (c2) {
					case '*':
						out.append('\uffff'); /* user input '*' */
						i++; /* skip the '*' */

						break;

					case '+':
						// '.+' and '.?' map to their own markers, \001 and \004. createTermQuery
						// looks for these when it picks the query type.
						out.append('\001'); /* '+' */
						i++; /* skip the '+' */

						break;

					case '?':
						out.append('\004'); /* ? */
						i++; /* skip the '?' */

						break;

					case '{': { /* try to process digits */
						// The range parse starts at the '{' itself. On success, i is left on the
						// closing '}', and the do-while increment moves past it.
						int consumedNum = appendRange(out, in, i + 1);

						if (consumedNum == -1) {
							/*
							 * not a valid range pattern, just treat '.' as the '?'
							 * character
							 */
							out.append('\ufffe');
						} else {
							i += consumedNum;
						}

						break;
					}

					default:
						out.append('\ufffe'); /* assume '.' is the '?' character */

						break;
					} /* switch */
				} else {
					// A '.' at the very end of the pattern matches exactly one character, like
					// '?'.
					out.append('\ufffe'); /* assume '.' is the '?' character */
				}

				break;

			default:
				handlerFound = false;

				break;
			} /* switch */

			if (!handlerFound) {
				out.append(c);
			}
		} while (++i < length);

		return out.toString();
	}

	/**
	 * Append the low and high bounds of a range pattern to the buffer in the
	 * internal notation.<br>
	 * If the input pattern has some error (regarding the range's syntax), then the
	 * buffer is untouched.
	 * 
	 * @param out
	 *            the output buffer, where the converted pattern is appended
	 * @param in
	 *            the input pattern
	 * @param pos
	 *            position in in (>=0) where the range's definition starts
	 * @return The number of character consumed from <CODE>pos</CODE>, or -1 if
	 *         the range is not valid
	 */
	private static int appendRange(StringBuilder out, String in, final int pos) {
		int i = pos; // current position in in

		if (matchesSymbol(in, i, '{') == 0) {
			return -1;
		}

		i++;
		i += skipWhitespace(in, i);

		// Whitespace is allowed around both bounds and the comma, so ".{ 2 , 5 }" is accepted.
		// Both bounds must be present, so ".{,5}" is not a range.
		StringBuilder lowBoundary = readDigits(in, i);

		if (lowBoundary == null) {
			return -1;
		}

		i += lowBoundary.length();
		i += skipWhitespace(in, i);

		if (matchesSymbol(in, i, ',') == 0) {
			return -1;
		}

		i++;
		i += skipWhitespace(in, i);

		StringBuilder highBoundary = readDigits(in, i);

		if (highBoundary == null) {
			return -1;
		}

		i += highBoundary.length();
		i += skipWhitespace(in, i);

		if (matchesSymbol(in, i, '}') == 0) {
			return -1;
		}

		// The range is written as 0x02, low bound, 0x03, high bound, 0x03. The return value counts
		// from the '{', so ".{2,5}" consumes 5 characters. The caller adds that to the index of
		// '.', and its loop increment steps past the '}'.
		i++;
		// encoded as 0x02, low bound, 0x03, high bound, 0x03
		out.append('\002');
		out.append(lowBoundary);
		out.append('\003');
		out.append(highBoundary);
		out.append('\003');

		return i - pos;
	}

	/**
	 * Count how many whitespaces there are starting at position <CODE>pos</CODE>.
	 * 
	 * @param in
	 *            the input string
	 * @param pos
	 *            the first position where the counting of whitespaces begins
	 * @return the number of whitespace found from pos
	 */
	private static int skipWhitespace(String in, int pos) {
		int i = pos;
		int length = in.length();

		for (; i < length; i++) {
			final char c = in.charAt(i);

			// Character.isWhitespace decides what counts as space, so tabs and line breaks are
			// skipped as well.
			if (!Character.isWhitespace(c)) {
				break; // found a non-space char
			}
		}

		return i - pos;
	}

	/**
	 * Attempts the read an integer from the input string, starting at position
	 * <CODE>pos</CODE>.
	 * <P>
	 * Read digits until first non-digit character.
	 * 
	 * @param in
	 *            the input string
	 * @param pos
	 *            the first position in <CODE>in</CODE> where to attempt the read
	 * @return the read digits if the initial position is a digit, {@code null}
	 *         otherwise.
	 */
	private static StringBuilder readDigits(String in, int pos) {
		StringBuilder res = new StringBuilder();
		int i = pos;

		int length = in.length();

		while (i < length) {
			final char c = in.charAt(i++);

			// Character.isDigit accepts digits from any script. Integer.valueOf parses them too.
			if (!Character.isDigit(c)) {
				break; /* not a corresponding digit */
			}

			res.append(c);
		} /* while */

		if (res.length() > 0) {
			Integer val;

			try {
				// Integer.valueOf rejects digit runs above Integer.MAX_VALUE, so a bound like
				// "99999999999" makes the whole range invalid. The '.' is then treated as a single
				// '?'.
				val = Integer.valueOf(res.toString());
			} catch (NumberFormatException e1) {
				return null;
			} /* catch */

			if (val.intValue() < 0) {
				return null; /* we only want to return valid (non-negative) numbers */
			}

			return res;
		}

		return null;
	}

	/**
	 * Tells whether the character at position <CODE>pos</CODE> in string
	 * <CODE>in</CODE> corresponds to the same provided symbol as the one provided as
	 * a parameter of this method (<CODE>sym</CODE>).
	 * 
	 * @param in
	 *            input string
	 * @param pos
	 *            position in <CODE>in</CODE> where to compare the symbol
	 * @param sym
	 *            the to-compare symbol
	 * @return 1 if both symbols are equal, 0 otherwise
	 */
	private static int matchesSymbol(String in, int pos, char sym) {
		if (pos < in.length() && in.charAt(pos) == sym) {
			return 1;
		}

		return 0;
	}

	public static Query parseSimpleQuery(FunctionCallCache tokenCache, Analyzer analyzer,
			String queryText) {
		List<TermWithPosition> queryTerms = tokenizeSingleQuery(tokenCache,
				analyzer, newTerm(queryText), null);
		// The Float.MIN_VALUE argument turns off fuzzy matching. The result is null when the text
		// yields no tokens.
		return buildPositionalQuery(queryTerms, Float.MIN_VALUE, defaultWeight);
	}

	private static PositionalQuery buildTimedQuery(List<TermWithPosition> queryTerms,
			Pair<Integer, Integer> timesOption, float fuzzySimilarityOptionValue, float weightFactor) {
		PositionalQuery pq = buildPositionalQuery(queryTerms, fuzzySimilarityOptionValue,
				weightFactor);

		// A times filter is only applied to a positional query, so it wraps the built query here
		// rather than a boolean clause.
		if (timesOption != null) {
			/* TimesOption (times) can only be associated with PositionalQuery */
			return new TimesFilterQuery(pq, timesOption);
		}

		return pq;
	}

	private static PositionalQuery buildPositionalQuery(List<TermWithPosition> queryTerms,
			float fuzzyValue, float weightFactor) {
		if (queryTerms.isEmpty())
			return null;

		// A single term skips the position checks and becomes a term, fuzzy, prefix or wildcard
		// query directly.
		if (queryTerms.size() == 1) {
			return createTermQuery(queryTerms.get(0), fuzzyValue, weightFactor);
		}

		// The first term's position is the reference. The terms count as "same position" only if
		// every term shares it, for example one word the analyzer split into components at one
		// position.
		boolean samePosition = true;
		int posBegin = Integer.MIN_VALUE;
		for (TermWithPosition twp : queryTerms) {
			if (posBegin == Integer.MIN_VALUE) {
				posBegin = twp.getPosition();
			}
			if (posBegin != twp.getPosition()) {
				samePosition = false;
				break;
			}
		}

		if (samePosition) {
			AmbiguousQuery q = new AmbiguousQuery(queryTerms, fuzzyValue);
			q.setBoost(weightFactor);
			return q;
		}

		/* Several words linked with a phrase construct */
		PhraseQuery q = new PhraseQuery();

		List<TermWithPosition> termBuffer = newArrayList();
		int lastPosition = -1;

		// Terms that share an actual position are buffered and added to the phrase as one
		// AmbiguousQuery slot. Only neighbouring terms are grouped, so the input must be ordered
		// by position.
		for (TermWithPosition term : queryTerms) {
			if (term.getActualPosition() == lastPosition) {
				/* second or third nested term on this position to process */
				termBuffer.add(term);
			} else {
				addTermBuffer(q, termBuffer, fuzzyValue, weightFactor);
				termBuffer.add(term);
				lastPosition = term.getActualPosition();
			}
		}

		// This flushes the last buffered position. Without it, the final word of the phrase would
		// be lost.
		addTermBuffer(q, termBuffer, fuzzyValue, weightFactor);

		return q;
	}

	private static float scaleWeight(TermWithPosition term, float weightFactor) {
		return clampWeight(term.getWeight(), weightFactor);
	}

	/**
	 * The product is clamped to [0, maxWeight]. For example, weight 2.0 with factor 800 gives
	 * 1600, which is clamped to 1000, and a negative product becomes 0.
	 */
	private static float clampWeight(float weight, float weightFactor) {
		return Math.max(0F, Math.min(weight * weightFactor, maxWeight));
	}

	private static void addTermBuffer(PhraseQuery phraseQuery, List<TermWithPosition> termBuffer,
			float fuzzyValue, float weightFactor) {
		if (termBuffer.size() == 1) {
			TermWithPosition oldTerm = termBuffer.get(0);

			PositionalQuery termQuery = createTermQuery(oldTerm, fuzzyValue, weightFactor);
			phraseQuery.add(termQuery, oldTerm.getActualPosition());
		} else if (termBuffer.isEmpty()) {
			return;
		} else {
			PositionalQuery query = new AmbiguousQuery(termBuffer, fuzzyValue);
			phraseQuery.add(query, termBuffer.get(0).getActualPosition());
			// The phrase takes the boost of the first term at an ambiguous position.
			phraseQuery.setBoost(scaleWeight(termBuffer.get(0), weightFactor));
		}
		termBuffer.clear();
	}

	public static Query parseQuery(QueryContext2 context, Analyzer analyzer,
			MinetraThesaurusHandlerIf thesaurusHandler, List<String> queries,
			XqftOptions.XQFT_ANY_ALL anyAllOption, XqftOptions.PositionalFiltersOption posFilters,
			Pair<Integer, Integer> timesOption, float fuzzySimilarityOptionValue,
			boolean isOwnPosFilter, XqftOptions options) {
		return buildQuery(context, analyzer, thesaurusHandler, queries, anyAllOption, posFilters,
				isOwnPosFilter, timesOption, fuzzySimilarityOptionValue, options);
	}

	private static Query buildQuery(QueryContext2 context, Analyzer analyzer,
			MinetraThesaurusHandlerIf thesaurusHandler, List<String> queries,
			XqftOptions.XQFT_ANY_ALL anyAllOption, XqftOptions.PositionalFiltersOption posFilters,
			boolean isOwnPosFilter, Pair<Integer, Integer> timesOption,
			float fuzzySimilarityOptionValue, XqftOptions options) {

		final boolean existsPositionalFilter = (posFilters != null);
		final boolean thesaurusOption = (options.getThesaurus() != null);
		final float weightFactor = options.getWeight();

		final FunctionCallCache tokenCache =
				context.getStaticContext().getStateHolder();
		
		List<ThesaurusTerm> wQueries = toThesaurusTerms(queries);
		Query resultQuery;
		
		// Phrase mode adds each thesaurus expansion, then the original queries, as optional phrase
		// clauses. A document matching any one of these phrases qualifies.
		if (anyAllOption == XqftOptions.XQFT_ANY_ALL.PHRASE) {
			BooleanQuery bq = new BooleanQuery();

			if (thesaurusOption) {
				Iterable<ThesaurusTerm> thesaurusTerms =
						expandThesaurus(options, context, thesaurusHandler, wQueries, true);
				for (ThesaurusTerm thesaurusTerm : thesaurusTerms) {
					bq =
							appendTermsToQuery(tokenCache, analyzer, ImmutableList
									.of(thesaurusTerm), options, fuzzySimilarityOptionValue,
									weightFactor, false, existsPositionalFilter, isOwnPosFilter,
									posFilters, timesOption, bq);
				}
			}

			bq =
					appendTermsToQuery(tokenCache, analyzer, wQueries, options,
							fuzzySimilarityOptionValue, weightFactor, false, existsPositionalFilter,
							isOwnPosFilter, posFilters, timesOption, bq);

			resultQuery = bq;
		} else if (anyAllOption == XqftOptions.XQFT_ANY_ALL.ALL_WORDS && thesaurusOption) {

			BooleanQuery bq = new BooleanQuery();

			List<PositionalQuery> pqs = newArrayList();

			for (String origQueryStr : queries) {
				List<ThesaurusTerm> origQueryAndThesaurusList = newArrayList();
				origQueryAndThesaurusList.add(new ThesaurusTermImpl(origQueryStr));
				List<ThesaurusTerm> thesaurusTermList = ImmutableList.of();

				Iterable<ThesaurusTerm> thesaurusTerms =
						expandThesaurus(options, context, thesaurusHandler,
								origQueryAndThesaurusList, false);

				for (ThesaurusTerm tt : thesaurusTerms) {
					origQueryAndThesaurusList.add(tt);
				}

				final List<List<TermWithPosition>> termsLists =
						tokenizeQueryLists(tokenCache, analyzer, origQueryAndThesaurusList,
								options, false);

				BooleanQuery subQuery = new BooleanQuery();

				for (List<TermWithPosition> terms : termsLists) {

					TermWithPosition last = null;
					List<List<TermWithPosition>> termGroups = newArrayList();
					List<TermWithPosition> currentGroup = null;

					for (Iterator<TermWithPosition> termIt = terms.iterator(); termIt.hasNext();) {
						TermWithPosition current = termIt.next();
						if (last == null || last.getPosition() != current.getPosition()) {
							currentGroup = newArrayList();
							termGroups.add(currentGroup);
						}
						last = current;
						currentGroup.add(current);
					}

					BooleanQuery queryForGroups = new BooleanQuery();

					for (List<TermWithPosition> group : termGroups) {
						if (group.size() == 1) {
							PositionalQuery q = createTermQuery(group.get(0),
									fuzzySimilarityOptionValue, weightFactor);
							queryForGroups.addClause(q, true, false);
						} else {
							BooleanQuery q = new BooleanQuery();
							for (TermWithPosition term : group) {
								q.addClause(createTermQuery(term, fuzzySimilarityOptionValue,
										weightFactor), false, false);
							}
							queryForGroups.addClause(q, true, false);
						}
					}

					subQuery.addClause(queryForGroups, false, false);
				}
				bq.addClause(subQuery, true, false);
			}

			resultQuery = finishQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
		} else if (anyAllOption == XqftOptions.XQFT_ANY_ALL.ALL_WORDS) {
			// Boolean "AND" i.e. all words
			BooleanQuery bq = new BooleanQuery();

			List<TermWithPosition> terms = tokenizeQueries(tokenCache, analyzer, wQueries, options);
			Iterator<TermWithPosition> termIt = terms.iterator();

			TermWithPosition last = null;
			List<List<TermWithPosition>> termGroups = newArrayList();
			List<TermWithPosition> currentGroup = null;

			List<PositionalQuery> pqs = newArrayList();

			// Consecutive terms with equal positions form one group. For "a b", where the analyzer
			// also emits b2 at b's position, the query is required(a) AND required(b OR b2).
			while (termIt.hasNext()) {
				TermWithPosition current = termIt.next();
				if (last == null || last.getPosition() != current.getPosition()) {
					currentGroup = newArrayList();
					termGroups.add(currentGroup);
				}
				last = current;
				currentGroup.add(current);
			}

			for (List<TermWithPosition> group : termGroups) {
				if (existsPositionalFilter && timesOption == null) {
					// As in appendTermsClause, the required words under a positional filter are
					// collected in pqs, so that finishQuery puts them all in one filter.
					pqs.add(buildPositionalQuery(group, fuzzySimilarityOptionValue, weightFactor));
				} else if (group.size() == 1) {
					PositionalQuery subQuery =
							createTermQuery(group.get(0), fuzzySimilarityOptionValue, weightFactor);
					bq.addClause(subQuery, true, false);
				} else {
					BooleanQuery subQuery = new BooleanQuery();
					for (TermWithPosition term : group) {
						subQuery.addClause(createTermQuery(term, fuzzySimilarityOptionValue,
								weightFactor), false, false);
					}
					bq.addClause(subQuery, true, false);
				}
			}

			resultQuery = finishQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
		} else if (anyAllOption == XqftOptions.XQFT_ANY_ALL.ANY_WORD) {

			// Boolean "OR" i.e. any word: one clause is necessary for all options
			BooleanQuery bq = new BooleanQuery();

			List<PositionalQuery> pqs = newArrayList();

			// Every token of the joined queries becomes its own optional clause, followed by every
			// token of the thesaurus expansions.
			for (TermWithPosition term : tokenizeQueries(tokenCache, analyzer, wQueries, options)) {
				bq =
						appendTermsClause(ImmutableList.of(term), pqs, fuzzySimilarityOptionValue,
								weightFactor, false, existsPositionalFilter, isOwnPosFilter,
								posFilters, timesOption, bq);
			}

			if (thesaurusOption) {
				Iterable<ThesaurusTerm> thesaurusTerms =
						expandThesaurus(options, context, thesaurusHandler, wQueries, false);

				for (TermWithPosition term : tokenizeQueries(tokenCache, analyzer, thesaurusTerms,
						options)) {
					bq =
							appendTermsClause(ImmutableList.of(term), pqs,
									fuzzySimilarityOptionValue, weightFactor, false,
									existsPositionalFilter, isOwnPosFilter, posFilters, timesOption,
									bq);
				}
			}

			resultQuery = finishQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
		} else if (anyAllOption == XqftOptions.XQFT_ANY_ALL.ALL && thesaurusOption) {
			BooleanQuery bq = new BooleanQuery();

			List<PositionalQuery> pqs = newArrayList();

			// Each query is expanded separately, so a query's synonyms only act as optional
			// alternatives within that query's required clause.
			for (ThesaurusTerm query : wQueries) {
				List<ThesaurusTerm> origQueries = ImmutableList.of(query);
				Iterable<ThesaurusTerm> thesaurusTerms =
						expandThesaurus(options, context, thesaurusHandler, origQueries, false);

				BooleanQuery subQuery =
						appendOriginalAndThesaurus(tokenCache, analyzer, origQueries,
								thesaurusTerms, options, pqs, fuzzySimilarityOptionValue,
								weightFactor, false, existsPositionalFilter, isOwnPosFilter,
								posFilters, timesOption, null);

				bq.addClause(subQuery, true, false);
			}

			resultQuery = finishQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
		} else {
			// ALL with a thesaurus is handled above, so thesaurus expansion here applies only to
			// the non-required options. Each query becomes one phrase clause, required only for
			// ALL.
			final boolean required = (anyAllOption == XqftOptions.XQFT_ANY_ALL.ALL);

			final Iterable<ThesaurusTerm> thesaurusTerms;

			if (thesaurusOption && !required) {
				thesaurusTerms =
						expandThesaurus(options, context, thesaurusHandler, wQueries, false);
			} else {
				thesaurusTerms = ImmutableList.of();
			}

			List<PositionalQuery> pqs = newArrayList();

			BooleanQuery bq =
					appendOriginalAndThesaurus(tokenCache, analyzer, wQueries, thesaurusTerms,
							options, pqs, fuzzySimilarityOptionValue, weightFactor, required,
							existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, null);
			resultQuery = finishQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
		}

		// The final boost is the query's own boost times the option weight, clamped to the same
		// range as term weights.
		resultQuery.setBoost(clampWeight(resultQuery.getBoost(), weightFactor));
		return resultQuery;
	}

	private static BooleanQuery appendTermsToQuery(FunctionCallCache tokenCache, Analyzer analyzer,
			Iterable<ThesaurusTerm> queries, XqftOptions options,
			float fuzzySimilarityOptionValue, float weightFactor, boolean required,
			boolean existsPositionalFilter, boolean isOwnPosFilter,
			XqftOptions.PositionalFiltersOption posFilters,
			Pair<Integer, Integer> timesOption, BooleanQuery bq) {
		List<TermWithPosition> terms =
				tokenizeQueries(tokenCache, analyzer, queries, options);
		PositionalQuery pq =
				buildTimedQuery(terms, timesOption, fuzzySimilarityOptionValue, weightFactor);

		BooleanQuery b = bq;

		if (pq != null) {
			// A new boolean query is created only when a clause is actually added. If the caller
			// passed null and no terms came out, null is returned.
			if (b == null) {
				b = new BooleanQuery();
			}
			PositionalQuery subQuery =
					(existsPositionalFilter)
							? new PositionalFilterQuery(pq, posFilters, isOwnPosFilter)
							: pq;

			b.addClause(subQuery, required, false);
		}

		return b;
	}

	private static Collection<Terms> wrapAsTerms(List<ThesaurusTerm> queries, boolean phrase) {
		List<Terms> result = newArrayList();
		// In phrase mode all queries go to the thesaurus as one PhraseTerms. Otherwise each query
		// is expanded on its own as a SingleTerms.
		if (phrase) {
			List<String> stringList = toStringList(queries);
			result.add(new PhraseTermsImpl(stringList));
		} else {
			for (ThesaurusTerm query : queries) {
				result.add(new SingleTermImpl(query.getValue()));
			}
		}

		return Collections.unmodifiableList(result);
	}

	private static Collection<ThesaurusTerm> expandThesaurus(
			XqftOptions options, QueryContext2 context,
			MinetraThesaurusHandlerIf thesaurusHandler, List<ThesaurusTerm> queries, boolean phrase) {
		final XqftOptions.ThesaurusOption thesaurus = options.getThesaurus();

		List<ThesaurusTerm> result = null;

		if (thesaurus != null) {
			final Collection<ThesaurusTerm> terms =
					thesaurus.expandTerms(context, thesaurusHandler, wrapAsTerms(queries, phrase));
			if (terms != null && !terms.isEmpty()) {
				result = newArrayList();
				// Expansions are de-duplicated by value, against both the original queries and
				// expansions already kept. Null terms are skipped.
				for (ThesaurusTerm term : terms) {
					if (term != null && !containsTerm(queries, term)
							&& !containsTerm(result, term)) {
						result.add(term);
					}
				}
			}
		}

		// An absent thesaurus or an empty expansion yields an immutable empty list, never null.
		return result == null ? ImmutableList.<ThesaurusTerm> of() : result;
	}

	private static boolean containsTerm(Iterable<ThesaurusTerm> iterable, ThesaurusTerm term) {
		String tValue = term.getValue();
		for (ThesaurusTerm iterm : iterable) {
			String itValue = iterm.getValue();
			// Values are compared null-safely, so two terms with null values count as equal.
			if (tValue == null ? itValue == null : tValue.equals(itValue)) {
				return true;
			}
		}
		return false;
	}

	private static BooleanQuery appendOriginalAndThesaurus(FunctionCallCache tokenCache,
			Analyzer analyzer, Iterable<ThesaurusTerm> originalQueries,
			Iterable<ThesaurusTerm> thesaurusQueries, XqftOptions options,
			List<PositionalQuery> pqs,
			float fuzzySimilarityOptionValue, float weightFactor, boolean required,
			boolean existsPositionalFilter, boolean isOwnPosFilter,
			XqftOptions.PositionalFiltersOption posFilters,
			Pair<Integer, Integer> timesOption, BooleanQuery bq) {

		BooleanQuery q = bq;

		q =
				appendQueries(tokenCache, analyzer, originalQueries, options, pqs,
						fuzzySimilarityOptionValue, weightFactor, required, existsPositionalFilter,
						isOwnPosFilter, posFilters, timesOption, q);

		q =
				appendQueries(tokenCache, analyzer, thesaurusQueries, options, pqs,
						fuzzySimilarityOptionValue, weightFactor, required, existsPositionalFilter,
						isOwnPosFilter, posFilters, timesOption, q);

		return q;
	}

	private static BooleanQuery appendQueries(FunctionCallCache tokenCache, Analyzer analyzer,
			Iterable<ThesaurusTerm> queries,
			XqftOptions options, List<PositionalQuery> pqs,
			float fuzzySimilarityOptionValue, float weightFactor, boolean required,
			boolean existsPositionalFilter, boolean isOwnPosFilter,
			XqftOptions.PositionalFiltersOption posFilters,
			Pair<Integer, Integer> timesOption, BooleanQuery bq) {
		List<List<TermWithPosition>> termsLists =
				tokenizeQueryLists(tokenCache, analyzer, queries, options, false);

		BooleanQuery q = bq;

		for (List<TermWithPosition> ts : termsLists) {
			q =
					appendTermsClause(ts, pqs, fuzzySimilarityOptionValue, weightFactor, required,
							existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, q);
		}

		return q;
	}

	private static BooleanQuery appendTermsClause(List<TermWithPosition> ts,
			List<PositionalQuery> pqs, float fuzzySimilarityOptionValue, float weightFactor,
			boolean required, boolean existsPositionalFilter, boolean isOwnPosFilter,
			XqftOptions.PositionalFiltersOption posFilters,
			Pair<Integer, Integer> timesOption, BooleanQuery bq) {
		PositionalQuery pq =
				buildPositionalQuery(ts, fuzzySimilarityOptionValue, weightFactor);
		BooleanQuery q = bq;
		if (pq != null) {
			// Required clauses under a positional filter are not put into the boolean query. They
			// are collected in pqs, and finishQuery wraps them in a single PositionalFilterQuery.
			if (required && existsPositionalFilter) {
				pqs.add(pq);
			} else {
				if (q == null) {
					q = new BooleanQuery();
				}
				PositionalQuery clause =
						(existsPositionalFilter) ? new PositionalFilterQuery(pq, posFilters,
								(timesOption == null) ? isOwnPosFilter : false) : pq;
				q.addClause(clause, required, false);
			}
		}
		return q;
	}

	private static Query finishQuery(BooleanQuery bq, List<PositionalQuery> pqs,
			XqftOptions.PositionalFiltersOption posFilters, boolean isOwnPosFilter,
			Pair<Integer, Integer> timesOption) {

		if (pqs != null && !pqs.isEmpty()) {
			// A times filter can wrap only one positional query, so several collected positional
			// queries together with a times option raise error 9120.
			if (pqs.size() > 1 && timesOption != null) {
				throw new MinetraException(MinetraException.NOT_SUPPORTED,
						"TimesFilter for none PositionalQuery is not supported");
			}
			List<PositionalQuery> newPqs = newArrayList();
			if (timesOption != null) {
				newPqs.add(new TimesFilterQuery(pqs.get(0), timesOption));
			} else {
				newPqs.addAll(pqs);
			}
			return new PositionalFilterQuery(newPqs, posFilters, isOwnPosFilter);
		} else if (bq != null) {
			final Query q = bq.simplify();
			if (q instanceof PositionalQuery) {
				return applyPositionalFilters((PositionalQuery) q, timesOption, posFilters,
						isOwnPosFilter);
			} else if (q.getQueryType() == QueryType.BOOLEAN) {
				return applyFiltersToClauses((BooleanQuery) q, timesOption, posFilters,
						isOwnPosFilter);
			} else {
				throw new MinetraException(MinetraException.INTERNAL_ERROR,
						"unexpected query is given : " + q);
			}
		} else {
			// When nothing produced a clause, the result is an empty BooleanQuery rather than
			// null.
			return new BooleanQuery();
		}
	}

	private static PositionalQuery applyPositionalFilters(
			PositionalQuery q, Pair<Integer, Integer> timesOption,
			XqftOptions.PositionalFiltersOption posFilters, boolean isOwnPosFilter) {
		PositionalQuery pq = q;
		if (timesOption != null) {
			pq = new TimesFilterQuery(pq, timesOption);
		}
		if (posFilters != null) {
			// A query that already carries these exact filters only has its own-filter flag
			// updated. It is not wrapped in a second PositionalFilterQuery.
			if (pq instanceof PositionalFilterQuery) {
				PositionalFilterQuery posFilterQuery = (PositionalFilterQuery) pq;
				if (posFilterQuery.equalsOptions(posFilters)) {
					posFilterQuery.setOwnPosFilter(isOwnPosFilter);
					return posFilterQuery;
				}
			}
			List<PositionalQuery> newPqs = newArrayList();
			newPqs.add(pq);
			pq = new PositionalFilterQuery(newPqs, posFilters, isOwnPosFilter);
		}
		return pq;
	}

	private static Query applyFiltersToClauses(
			BooleanQuery q, Pair<Integer, Integer> timesOption,
			XqftOptions.PositionalFiltersOption posFilters, boolean isOwnPosFilter) {

		List<BooleanClause> clauses = q.getClauses();
		BooleanQuery newBq = new BooleanQuery();

		// Positional clauses are filtered individually, and nested boolean clauses recursively.
		// Each keeps its required and prohibited flags. Clauses of any other type are not copied
		// into the new query.
		for (BooleanClause clause : clauses) {
			final Query subQuery = clause.getQuery();
			if (subQuery instanceof PositionalQuery) {
				PositionalQuery pq =
						applyPositionalFilters((PositionalQuery) subQuery, timesOption, posFilters,
								isOwnPosFilter);

				newBq.addClause(new BooleanClause(pq, clause.isRequired(), clause.isProhibited()));
			} else if (subQuery.getQueryType() == QueryType.BOOLEAN) {
				Query newQ =
						applyFiltersToClauses((BooleanQuery) subQuery, timesOption, posFilters,
								isOwnPosFilter);

				newBq.addClause(newQ, clause.isRequired(), clause.isProhibited());
			}
		}

		return newBq;
	}

	private static List<Reader> toReaders(Iterable<ThesaurusTerm> queries) {
		List<Reader> readers = newArrayList();

		for (ThesaurusTerm q : queries) {
			readers.add(new StringReader(q.getValue()));
		}

		return readers;
	}

	private static List<TermWithPosition> collectTokens(TokenStream ts) {
		List<TermWithPosition> terms = newArrayList();
		// A null stream yields an empty term list, so callers can still cache and scale the
		// result.
		if (ts == null) {
			return terms;
		}

		TermWithPositionCollector.collectTerms(ts, terms, false, 0, false);
		return terms;
	}

	/**
	 * Join the query words into one query and tokenize it, and assign positions to the
	 * query terms simulating that they all are part of one query.
	 */
	private static List<TermWithPosition> tokenizeQueries(
			FunctionCallCache tokenCache, Analyzer analyzer,
			Iterable<ThesaurusTerm> queries, XqftOptions matchOptions) {

		// The queries are joined into one string before tokenizing, so termsLists holds a single
		// list here.
		List<List<TermWithPosition>> termsLists =
				tokenizeQueryLists(tokenCache, analyzer, queries, matchOptions, true);
		List<TermWithPosition> allTerms = newArrayList();

		int startOffset = 0;

		for (List<TermWithPosition> terms : termsLists) {
			Iterator<TermWithPosition> iterator = terms.iterator();
			if (iterator.hasNext()) {
				int offset;
				do {
					TermWithPosition term = iterator.next();
					offset = term.getActualPosition() + startOffset;
					allTerms.add(new TermWithPosition(term.getToken(), offset, term.getWeight()));
				} while (iterator.hasNext());
				startOffset = offset;
			} else {
				startOffset++;
			}
		}

		return allTerms;
	}

	/**
	 * Tokenize the queries given in parameters <CODE>inputQueries</CODE>
	 * <P>
	 * So it will return as many lists as there were queries - This is done because each
	 * query is tokenized separately
	 * <P>
	 * The positions returned will be relative to the positions in the query, so if the
	 * two queries contain each theirs two words, the second word of both lists will have
	 * a position relative to 1 (because they both start at 0).<br>
	 * In this exemple, for the queries "one two" and "three four" the result would be two
	 * lists of TermWithPosition like ("one"(0),"two"(1)) and ("three"(0),"four"(1))
	 * <P>
	 * This behaviour can be overridden by setting <CODE>joinQueries</CODE> to true to
	 * join all the queries in one. In this case there will be only one list of terms in
	 * the result, with a position relative to the first word: ("one"(0),"two"(1),
	 * "three"(2),"four"(3))
	 * 
	 * @param inputQueries
	 *            a list that contains the queries to tokenize
	 * @param analyzer
	 *            the analyzer used to tokenize the queries
	 * @param options
	 *            options whose match options are used for the tokenization
	 * @param joinQueries
	 *            when set to <code>true</code> the different queries in
	 *            <code>inputQueries</code> will be joined in one string, so the result
	 *            will contain only one list.
	 * @return a list that contains the words or phrases of the query, tokenized and
	 *         associated with their position
	 */
	private static List<List<TermWithPosition>> tokenizeQueryLists(
			final FunctionCallCache tokenCache, Analyzer analyzer,
			Iterable<ThesaurusTerm> inputQueries,
			final XqftOptions options, boolean joinQueries) {

		List<List<TermWithPosition>> termsLists = newArrayList();

		Iterable<ThesaurusTerm> queries =
				joinQueries ? joinQueries(inputQueries, analyzer) : inputQueries;

		boolean usedBatchedAnalyzer = false;

		// The batched path first tries the cache for every query. A single miss discards all
		// cached hits, and every query is tokenized again in one batch call.
		if (analyzer instanceof MinetraXqftOptionsAnalyzer) {
			usedBatchedAnalyzer = true;
			List<List<TermWithPosition>> termsFromCache =
					tokenizeFromCache(tokenCache, analyzer, queries, options);

			if (termsFromCache != null) {
				return termsFromCache;
			}

			final List<Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?>> mOptions =
					buildMatchOptionsList(queries, options);

			final List<TokenStream> streams =
					((MinetraXqftOptionsAnalyzer) analyzer).tokenStreams(null, toReaders(queries),
							mOptions);

			if (streams != null) {
				String analyzerClassname = analyzer.getClass().getCanonicalName();
				Iterator<ThesaurusTerm> queryIter = queries.iterator();

				// Streams are matched to queries by order. That is why buildMatchOptionsList
				// produces exactly one entry per query.
				for (TokenStream ts : streams) {
					if (queryIter.hasNext()) {
						final ThesaurusTerm query = queryIter.next();
						final List<TermWithPosition> tokens = collectTokens(ts);
						cacheTokens(tokenCache, query.getValue(), analyzerClassname, options
								.getMatchOptions(), tokens);
						termsLists.add(scaleTerms(tokens, query.getWeight()));
					} else {
						assert (false);
						/* some error-condition occured --> discard all of termsList */
						/* and rely on the (slower) default implementation */
						termsLists.clear();
						usedBatchedAnalyzer = false;
						break; /* out of the loop over the streams */
					}
				}
			}
		}
		// This path also runs for analyzers without match-option support. For those it passes null
		// options, so tokenizeSingleQuery uses the plain Analyzer.tokenStream.
		if (!usedBatchedAnalyzer) {
			final Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> matchOptions;

			if (analyzer instanceof MinetraXqftOptionsAnalyzer) {
				matchOptions = options.getMatchOptions();
			} else {
				matchOptions = null;
			}

			for (ThesaurusTerm query : queries) {
				termsLists.add(tokenizeSingleQuery(tokenCache, analyzer, query, matchOptions));
			}
		}
		return termsLists;
	}

	/**
	 * Joins all the queries into a single query, separated by the analyzer's token
	 * delimiter, weighted with the weight of the first query.
	 */
	private static List<ThesaurusTerm> joinQueries(
			Iterable<ThesaurusTerm> inputQueries, Analyzer analyzer) {
		// The joined string uses the analyzer's own token delimiter, so the queries are split
		// exactly as the analyzer would split them. Other analyzers get a single space.
		String delimiter = analyzer instanceof MinetraXqftOptionsAnalyzer ? ((MinetraXqftOptionsAnalyzer) analyzer)
				.getTokensDelimeter()
				: " ";
		StringBuilder joinedQuery = new StringBuilder();

		boolean delim = false;
		float weight = defaultWeight;
		for (ThesaurusTerm iq : inputQueries) {
			String queryText = iq.getValue();
			if (delim) {
				joinedQuery.append(delimiter);
			} else {
				// The joined query takes the weight of the first query only. With no queries the
				// result is one empty string at the default weight.
				weight = iq.getWeight();
				delim = true;
			}
			joinedQuery.append(queryText);
		}

		return ImmutableList.of(newWeightedTerm(joinedQuery.toString(), weight));
	}

	/**
	 * Creates n identical references to the match options map of <CODE>options</CODE>
	 * 
	 * @param qs
	 *            the list of queries to tokenize
	 * @param options
	 *            the options holding the tokenization match options
	 * @return a list containing <CODE>qs</CODE>-number of references to the match
	 *         options
	 */
	private static List<Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?>> buildMatchOptionsList(
			Iterable<?> qs, XqftOptions options) {
		Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> matchOptions = options.getMatchOptions();
		List<Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?>> mOptions = newArrayList();

		// The same options map is repeated once per query, so this list and the reader list have
		// equal length.
		for (Object o : qs) {
			mOptions.add(matchOptions);
		}

		return mOptions;
	}

	private static List<List<TermWithPosition>> tokenizeFromCache(final FunctionCallCache tokenCache,
			Analyzer analyzer, Iterable<ThesaurusTerm> queries,
			XqftOptions options) {

		List<List<TermWithPosition>> termsLists = newArrayList();

		String analyzerClassname = analyzer.getClass().getCanonicalName();
		for (ThesaurusTerm query : queries) {
			final String queryText = query.getValue();
			final float weight = query.getWeight();
			List<TermWithPosition> tokens =
					lookupCachedTokens(tokenCache, queryText, analyzerClassname, options
							.getMatchOptions());
			// A single cache miss returns null for the whole batch rather than a partial result.
			// The caller then re-tokenizes all the queries together.
			if (tokens == null) {
				return null; /* terminate loop and discard all of the so-far accumulated */
				/* results */
			}
			termsLists.add(scaleTerms(tokens, weight));
		}
		return termsLists;
	}

	/**
	 * Tokenize the given query, using the cached tokens when available. The analyzer is
	 * given the match options when they are not <CODE>null</CODE>.
	 * 
	 * @return the query tokenized and associated with its position
	 */
	private static List<TermWithPosition> tokenizeSingleQuery(
			final FunctionCallCache tokenCache, Analyzer analyzer,
			ThesaurusTerm query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> matchOptions) {

		String queryText = query.getValue();

		String analyzerClassname = analyzer.getClass().getName();

		List<TermWithPosition> tokens =
				lookupCachedTokens(tokenCache, queryText, analyzerClassname, matchOptions);

		if (tokens != null) {
			return scaleTerms(tokens, query.getWeight());
		}

		TokenStream ts;
		// Non-null match options are only passed when the analyzer is an MinetraXqftOptionsAnalyzer,
		// so this cast relies on that.
		if (matchOptions != null) {
			ts = ((MinetraXqftOptionsAnalyzer) analyzer).tokenStream(null, new StringReader(
					queryText), matchOptions);
		} else {
			try {
				ts = analyzer.tokenStream(null, new StringReader(queryText));
			} catch (IOException e1) {
				// Analyzer I/O failures are rethrown as the product's own exception type.
				throw new MinetraAnalyzerIOException();
			}
		}
		// The unscaled tokens are cached, so one cache entry serves callers with different query
		// weights.
		tokens = collectTokens(ts);
		cacheTokens(tokenCache, queryText, analyzerClassname, matchOptions, tokens);
		return scaleTerms(tokens, query.getWeight());
	}

	/**
	 * Lists.transform returns a lazy view, so the weight is applied again on every access. The
	 * underlying list, which may be the cached one, is never rewritten with scaled weights.
	 */
	private static List<TermWithPosition> scaleTerms(List<TermWithPosition> terms,
			final float weight) {
		return Lists.transform(terms, new Function<TermWithPosition, TermWithPosition>() {
			public TermWithPosition apply(TermWithPosition from) {
				return from.withWeightAndComponent(scaleWeight(from, weight), from.getIsComponent());
			}
		});
	}

	private static void cacheTokens(FunctionCallCache tokenCache, String queryText,
			String analyzerClassname, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options,
			List<TermWithPosition> tokens) {
		// A missing cache disables both storing and lookup. Tokenizing still works, only without
		// reuse.
		if (tokenCache != null) {
			tokenCache.store(analyzerClassname, queryText, options, tokens);
		}
	}

	private static List<TermWithPosition> lookupCachedTokens(
			FunctionCallCache tokenCache, String queryText, String analyzerClassname,
			Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options) {

		if (tokenCache == null) {
			return null;
		}

		return tokenCache.lookup(analyzerClassname, queryText, options);
	}

	private static PositionalQuery createTermQuery(TermWithPosition term, float fuzzyValue,
			float weightFactor) {
		PositionalQuery result = null;

		final String token = term.getToken();

		// A token becomes a wildcard query as soon as it holds the internal '?' (0xFFFE) or the
		// '\004' marker. Only tokens free of both can become term, fuzzy or prefix queries.
		final int nonWildcardPos = token.indexOf(0xfffe);
		final int execptionPos = token.indexOf('\004');

		if (nonWildcardPos == -1 && execptionPos == -1) {
			final int s1 = token.indexOf(0xffff);
			final int s2 = token.indexOf('\001');
			final int s3 = token.indexOf('\002');

			if (s1 == -1 && s2 == -1 && s3 == -1) { /* an exact-match query (no */
				/* wildcard inside) */
				if (fuzzyValue == Float.MIN_VALUE) {
					result = new TermQuery(token);
				} else {
					result = new FuzzyQuery(token, fuzzyValue);
				}
			} else if (s1 == token.length() - 1 && s2 == -1 && s3 == -1) { /*
																			 * prefix
																			 * query?
																			 */
				result = new PrefixQuery(token.substring(0, s1));
			}
		}

		if (result == null) {
			result = new WildcardQuery(token);
		}
		float weight = scaleWeight(term, weightFactor);
		result.setBoost(weight);
		return result;
	}

	private static List<ThesaurusTerm> toThesaurusTerms(List<String> list) {
		return Lists.transform(list, new Function<String, ThesaurusTerm>() {
			public ThesaurusTerm apply(String from) {
				return newTerm(from);
			}
		});
	}

	private static List<ThesaurusTerm> singletonTerms(String value) {
		return ImmutableList.of(newTerm(value));
	}

	private static ThesaurusTerm newTerm(String value) {
		return new ThesaurusTermImpl(value);
	}

	private static ThesaurusTerm newWeightedTerm(String value, float weight) {
		return new ThesaurusTermImpl(value, weight);
	}

	private static List<String> toStringList(List<ThesaurusTerm> terms) {
		return Lists.transform(terms, new Function<ThesaurusTerm, String>() {
			public String apply(ThesaurusTerm from) {
				return from.getValue();
			}
		});
	}
}
