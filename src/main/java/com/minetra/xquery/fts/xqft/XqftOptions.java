/*
 * Holds the full-text match options of one selection as an enum-keyed map, merges an inner and an
 * outer option set, and turns the expression-valued entries into concrete numbers for a query
 * context. merge copies the inner options, fills gaps from the outer ones, then resolves the
 * positional filter, the times range and the weight. The typed getters read the map through
 * getOption with a default. The nested classes carry ranges, thesaurus references and positional
 * filters. Readers of resolved values (getTimes, getWeight, getMinWindow, getDistanceRange) expect
 * merge or PositionalFiltersOption.resolve to have run first, while isAtMostTimes expects the
 * unresolved form.
 */
package com.minetra.xquery.fts.xqft;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.minetra.xquery.fts.xqft.XqftOptions.GeneralXqftOptions.*;

/**
 * Each instance wraps one EnumMap whose value type depends on the key, so every reader casts
 * according to the key it asks for.
 */
public class XqftOptions {
    /**
     * Keys of the option map; the positional kinds from POSITIONAL_FILTER to ENTIRE_CONTENT also
     * tag the pairs inside PositionalFiltersOption.
     */
    public enum GeneralXqftOptions{
        CASE,
        WILDCARD,
        ANY_ALL,
        OCCURS_TIMES,

        /*
            Positional Filters
         */
        POSITIONAL_FILTER,
        ORDERED,
        WINDOW,
        DISTANCE,
        AT_START, AT_END,
        ENTIRE_CONTENT,

        TIMES,
        STEMMING,
        STOPWORDS_SET_OF,
        STOPWORDS,
        FUZZY,
        THESAURUS,
        WEIGHT
    }

    public static final Integer ZERO = Integer.valueOf(0);
    /**
     * ONE is the default that getWildcard returns when no WILDCARD entry is set.
     */
    public static final Integer ONE = Integer.valueOf(1);

    /**
     * Stopword mode read by getMatchOptions; withStopwords is true for both WITH values and
     * withDefaultStopwords only for WITH_DEFAULT_STOPWORDS.
     */
    public static enum STOPWORDS_VALUES {
        WITH_STOPWORDS,
        WITHOUT_STOPWORDS,
        WITH_DEFAULT_STOPWORDS
    }

    public enum XQFT_ANY_ALL {
        PHRASE, ANY_WORD, ALL_WORDS, ANY, ALL
    }

    /**
     * The NO_ sentinels for filter, distance and times are null, so "not set" is tested by
     * comparing with null, as hasPositionalFilter does.
     */
    public static final PositionalFiltersOption NO_POSITIONAL_FILTER = null;
    public static final boolean DEFAULT_FLAG = false;
    public static final int UNBOUNDED = Integer.MAX_VALUE;
    public static final Pair<Integer, Integer> NO_DISTANCE = null;
    /**
     * Same value getFuzzySimilarity returns when no FUZZY option exists; it is the smallest
     * positive float, so a real similarity of 0 stays distinct from it.
     */
    public static final float NO_SIMILARITY = Float.MIN_VALUE;
    public static final Pair<Integer, Integer> NO_TIMES = null;

    /**
     * Before merge, POSITIONAL_FILTER holds an uncalculated PositionalFiltersOption, TIMES an
     * ExpressionRange and WEIGHT an XQueryExpr; after merge they hold a calculated filter, a Pair
     * of Integers and a Float.
     */
    private final EnumMap<GeneralXqftOptions, Object> options;

    public XqftOptions (final EnumMap<GeneralXqftOptions, Object> options) {
        // The caller's map is kept by reference, so later changes the caller makes to it show up
        // here.
        this.options = options;
    }

    private XqftOptions () {
        // Only merge uses this constructor, to get a fresh map of its own.
        options = Maps.newEnumMap(GeneralXqftOptions.class);
    }

    /**
     * Inner options win; an outer value is taken only where the inner key is absent or null. For
     * example, inner {CASE: a} and outer {CASE: b, WEIGHT: 2.5} give CASE a and WEIGHT 2.5f. TIMES
     * and WEIGHT are cast to their unresolved types here, so both inputs must still hold them in
     * that form.
     */
    public static XqftOptions merge (final XqftOptions optionsInner, final XqftOptions optionsOuter,
        final QueryContext2 context) {
        final XqftOptions result = new XqftOptions();
        result.options.putAll(optionsInner.options);
		// get returns null both for a missing key and for a key explicitly mapped to null, so both
		// cases are filled from the outer options.
		for (GeneralXqftOptions key : optionsOuter.options.keySet()) {
            if (result.options.get(key) == null) {
                result.options.put(key, optionsOuter.options.get(key));
            }
        }
        Object val;
        // Resolution runs after the merge so that values inherited from the outer options are
        // evaluated too.
        if ((val = result.options.get(POSITIONAL_FILTER)) != null) {
            result.options.put(POSITIONAL_FILTER,
                PositionalFiltersOption.resolve((PositionalFiltersOption) val, context));
        }
        // Replaces the ExpressionRange with a Pair of Integers: "exactly 2" becomes (2, 2), and a
        // missing bound becomes Integer.MIN_VALUE or Integer.MAX_VALUE.
        if ((val = result.options.get(TIMES)) != null) {
            result.options.put(TIMES,
                PositionalFiltersOption.resolveRange((ExpressionRange) val, context));
        }
        // An absent weight stays absent, and getWeight then falls back to 1.0.
        if ((val = result.options.get(WEIGHT)) != null) {
            final float weight = computeWeight((XQueryExpr) val, context);
            result.options.put(WEIGHT, Float.valueOf(weight));
        }
        return result;
    }

    /**
     * Returns the removed filter, or null when none was set.
     */
    public PositionalFiltersOption removePositionalFilter () {
        return (PositionalFiltersOption) options.remove(POSITIONAL_FILTER);
    }

    public void setPositionalFilter (final PositionalFiltersOption pf) {
        options.put(POSITIONAL_FILTER, pf);
    }

    public int getWildcard () {
        // The stored value is used as an Integer, so another type fails here with a
        // ClassCastException.
        return (getOption(WILDCARD, ONE)).intValue();
    }

    public float getWeight () {
        // Defaults to 1.0; the stored value must be the Float that merge writes.
        return (getOption(WEIGHT, Float.valueOf(1))).floatValue();
    }

    public float getFuzzySimilarity () {
        // The option is a string such as "similarity=0.8"; everything after the eleven characters
        // of "similarity=" is parsed, giving 0.8f.
        final String value = (String) options.get(GeneralXqftOptions.FUZZY);
        if (value == null) {
            return Float.MIN_VALUE;
        }
        final int pos = value.indexOf("similarity=");
        if (pos == -1) {
            throw new MinetraXQueryParseException(null, "XPST0003", "similarity option syntax error");
        }
        // Text that is not a float makes Float.valueOf throw a NumberFormatException before the
        // range check.
        final float similarity = Float.valueOf(value.substring(pos + 11));
        // Accepted range is half-open: 0 passes, while 1 or a negative number falls through to the
        // exception.
        if (0 <= similarity && similarity < 1) {
            return similarity;
        }
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "similarity was " + similarity +
            " but should be in range: 0 <= similarity < 1. ");
    }

    public XQFT_ANY_ALL getAnyAll () {
        // ANY is used when the query gave no any/all mode.
        return (getOption(ANY_ALL, XQFT_ANY_ALL.ANY));
    }

    public PositionalFiltersOption getPositionalFilter () {
        return (getOption(POSITIONAL_FILTER, NO_POSITIONAL_FILTER));
    }

    public Pair<Integer, Integer> getTimes () {
        // Only valid after merge; before it TIMES holds an ExpressionRange and the caller's cast
        // to Pair fails.
        return (getOption(TIMES, NO_TIMES));
    }

    public ThesaurusOption getThesaurus () {
        return (getOption(THESAURUS, (ThesaurusOption) null));
    }

    /**
     * Builds a new map on every call with exactly three keys: STEMMING (default WITHOUT_STEMMING),
     * CASE (default CASE_INSENSITIVE) and STOPWORDS.
     */
    public Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> getMatchOptions () {
        final Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, Object> matchOpts = Maps.newHashMap();
        matchOpts.put(MinetraXqftOptionsAnalyzer.XqftMatchOptions.STEMMING,
            getOption(STEMMING,
                MinetraXqftOptionsAnalyzer.STEMMING_VALUES.WITHOUT_STEMMING));
        final STOPWORDS_VALUES swopt = getOption(STOPWORDS,
            STOPWORDS_VALUES.WITHOUT_STOPWORDS);
        matchOpts.put(MinetraXqftOptionsAnalyzer.XqftMatchOptions.CASE,
            getOption(CASE,
                MinetraXqftOptionsAnalyzer.CASE_VALUES.CASE_INSENSITIVE));
        // STOPWORDS_SET_OF is either a set of literal words or a String kept as stopwordsAt; when
        // absent both stay null. Any other type throws a ClassCastException.
        final Object swOption = options.get(STOPWORDS_SET_OF);
        Set<String> swSet = null;
        String swAt = null;
        if (swOption instanceof Set) {
            swSet = (Set<String>) swOption;
        } else {
            swAt = (String) swOption;
        }
        final MinetraXqftOptionsAnalyzer.StopwordsSettings swS =
            new StopwordsSettingsImpl(swSet, swAt, swopt);
        matchOpts.put(MinetraXqftOptionsAnalyzer.XqftMatchOptions.STOPWORDS, swS);
        return (matchOpts);
    }

    /**
     * Reads only the first item. An empty sequence gives 0, a number in 0 to 1000 is returned (2.5
     * gives 2.5f), and a non-number or, say, 1500 raises FTDY0016.
     */
    private static float computeWeight (final XQueryExpr expr, final QueryContext2 context) {
        final ResultSequence result = expr.evaluate(context, false);
        final XQueryValue v = result.nextItem();
        float val = 0;
        if (v != null) {
            if (v.isNumber()) {
                val = v.asFloat();
            }
            if (!v.isNumber() || val < 0 || val > 1000) {
                throw new MinetraXQueryTypeException(null, "FTDY0016", "weight must have value between 0.0 and 1000.0");
            }
        }
        return (val);
    }

    /**
     * Immutable stopword settings handed to the analyzer through getMatchOptions.
     */
    private static final class StopwordsSettingsImpl implements MinetraXqftOptionsAnalyzer.StopwordsSettings {
        private final Set<String> stopwordsSet;
        private final String stopwordsAt;
        private final STOPWORDS_VALUES stopwordsValue;

        public StopwordsSettingsImpl (final Set<String> swWords, final String swAt,
            final STOPWORDS_VALUES swValue) {
            stopwordsSet = swWords;
            stopwordsAt = swAt;
            stopwordsValue = swValue;
        }

        @Override
        public Set<String> getStopwords () {
            return stopwordsSet;
        }

        @Override
        public String stopwordsAt () {
            return stopwordsAt;
        }

        @Override
        public boolean withDefaultStopwords () {
            return stopwordsValue == STOPWORDS_VALUES.WITH_DEFAULT_STOPWORDS;
        }

        @Override
        public boolean withStopwords () {
            return stopwordsValue != STOPWORDS_VALUES.WITHOUT_STOPWORDS;
        }

        /**
         * Comparing the two derived booleans matches comparing the enum, because the three
         * STOPWORDS_VALUES give three distinct pairs: (false,true), (false,false), (true,true).
         */
        @Override
        public boolean equals (final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof StopwordsSettingsImpl)) {
                return false;
            }
            final MinetraXqftOptionsAnalyzer.StopwordsSettings ss = (StopwordsSettingsImpl) obj;
            if (ss.withDefaultStopwords() != this.withDefaultStopwords()) {
                return false;
            }
            if (ss.withStopwords() != this.withStopwords()) {
                return false;
            }
            if (stopwordsAt != null ? !stopwordsAt.equals(ss.stopwordsAt()) : ss.stopwordsAt() != null) {
                return false;
            }
            if (stopwordsSet != null ? !stopwordsSet.equals(ss.getStopwords()) : ss.getStopwords() != null) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode () {
            // Uses the same four components as equals, so equal settings hash alike.
            int result = 17;
            result = 31 * result + (withDefaultStopwords() ? 1 : 0);
            result = 31 * result + (withStopwords() ? 1 : 0);
            result = 31 * result + (stopwordsAt == null ? 0 : stopwordsAt.hashCode());
            result = 31 * result + (stopwordsSet == null ? 0 : stopwordsSet.hashCode());
            return result;
        }
    }

    /**
     * The cast is unchecked, so a value of the wrong type is not caught here but at the caller
     * where it is used as T. Absent and null entries both yield defaultValue.
     */
    private <T> T getOption (final GeneralXqftOptions option, final T defaultValue) {
        final T optionValue = (T) options.get(option);
        if (optionValue == null) {
            return defaultValue;
        }
        return optionValue;
    }

    public boolean hasPositionalFilter () {
        // Works on both resolved and unresolved filters, because only the presence of the entry is
        // tested.
        return getPositionalFilter() != NO_POSITIONAL_FILTER;
    }

    public boolean hasOccursTimes () {
        // Only presence counts; the stored value is not inspected.
        return options.get(OCCURS_TIMES) != null;
    }

    // true when the times range only has an upper bound and is not exact
    public boolean isAtMostTimes () {
        // Casts TIMES to ExpressionRange, so this must be asked before merge replaces it with a
        // Pair.
        final ExpressionRange rangeOption = (ExpressionRange) options.get(TIMES);
        if (rangeOption != null) {
            return rangeOption.getMinExpr() == null && rangeOption.getMaxExpr() != null &&
                !rangeOption.isExactly ();
        }
        return false;
    }

    public boolean isEmpty() {
        return options.isEmpty();
    }

    public static XqftOptions createEmpty() {
        // Gets its own new map, so instances never share option state.
        return new XqftOptions(Maps.<GeneralXqftOptions,Object>newEnumMap(GeneralXqftOptions.class));
    }

    @Override
    public String toString () {
        final StringBuilder sb = new StringBuilder();
        // An EnumMap iterates in enum declaration order, so the text lists options in that order,
        // one per line.
        for(final GeneralXqftOptions option : options.keySet()) {
            sb.append(option).append(" : ").append(options.get(option)).append("\n");
        }
        return sb.toString();
    }

    /*
        Helper classes
     */

    public static class LevelRange {
        /**
         * Thesaurus level bounds, already as numbers; toString of (2, 2, true) reads "exactly 2 to
         * 2".
         */
        private final int min;
        private final int max;
        private final boolean exactly;

        public LevelRange (final int min, final int max, final boolean isExactly) {
            this.min = min;
            this.max = max;
            this.exactly = isExactly;
        }

        public int getMinLevel () {
            return this.min;
        }

        public int getMaxLevel () {
            return this.max;
        }

        public boolean isExactly () {
            return this.exactly;
        }

        @Override
        public String toString () {
            return (exactly ? "exactly ": "") + min + " to " + max;
        }
    }

    /**
     * Unevaluated bounds; an exact range keeps its value in minExpr with maxExpr null, as
     * resolveRange asserts, and a null bound means open on that side.
     */
    public static class ExpressionRange {
        private final XQueryExpr minExpr;
        private final XQueryExpr maxExpr;
        private final boolean exactly;

        public ExpressionRange (final XQueryExpr min, final XQueryExpr max, final boolean isExactly) {
            this.minExpr = min;
            this.maxExpr = max;
            this.exactly = isExactly;
        }

        XQueryExpr getMinExpr () {
            return minExpr;
        }

        XQueryExpr getMaxExpr () {
            return maxExpr;
        }

        boolean isExactly () {
            return exactly;
        }

        @Override
        public String toString () {
            return (exactly ? "exactly ": "") + minExpr + " to " + maxExpr;
        }
    }

    /**
     * Thesaurus selection: a flag for the default thesaurus plus any number of explicit
     * references.
     */
    public static class ThesaurusOption {
        private final boolean defaultThesaurus;
        private final Collection<ThesaurusRef> thesaurusIds;

        public ThesaurusOption (final Collection<ThesaurusRef> thesaurusIds,
            final boolean defaultThesaurus) {
            this.thesaurusIds = thesaurusIds;
            this.defaultThesaurus = defaultThesaurus;
        }

        public Collection<ThesaurusRef> getThesaurusIds () {
            return thesaurusIds;
        }

        public boolean isDefaultThesaurus () {
            return defaultThesaurus;
        }

        /**
         * An explicit handler argument wins over the static context's one; with neither, FTST0018
         * is raised. The default thesaurus is queried first, then each reference in collection
         * order, and all terms are appended without removing duplicates. A null result from the
         * handler is skipped.
         */
        public Collection<MinetraThesaurusHandlerIf.ThesaurusTerm> expandTerms (
            final QueryContext2 context, final MinetraThesaurusHandlerIf thesaurus,
            final Collection<MinetraThesaurusHandlerIf.Terms> tokens) {
            final MinetraThesaurusHandlerIf thesaurusHandler = thesaurus != null ? thesaurus :
                context.getStaticContext().getThesaurusHandler();
            if (thesaurusHandler != null) {
                final Collection<MinetraThesaurusHandlerIf.ThesaurusTerm> result =
                    Lists.newArrayList();
                if (this.isDefaultThesaurus()) {
                    // No URI and no relationship, the full int range for levels, and a last flag
                    // of true mark this as the default-thesaurus lookup.
                    final Collection<MinetraThesaurusHandlerIf.ThesaurusTerm> terms =
                        thesaurusHandler.getTermsFromThesaurus(
                            context.getContextLibrary(),
                            null, tokens, null,
                            // no levels
                            Integer.MIN_VALUE, Integer.MAX_VALUE,
                            true
                        );
                    if (terms != null) {
                        result.addAll(terms);
                    }
                }
                if (this.getThesaurusIds() != null) {
                    for (final ThesaurusRef thesaurusId : this.getThesaurusIds()) {
                        // Every referenced URI must exist for the context library, otherwise
                        // FTST0018 names the URI and the library path.
                        if (!thesaurusHandler.thesaurusExists(
                            context.getContextLibrary(),
                            thesaurusId.getUri())
                            ) {
                            throw new MinetraXQueryTypeException(null, "FTST0018",
                                "Thesaurus with URI " + thesaurusId.getUri() +
                                    " not found on context " +
                                    context.getContextLibrary().getFullPath() +
                                    " or higher level"
                            );
                        }
                        // getRange is dereferenced without a check, so each reference needs a
                        // non-null LevelRange.
                        final LevelRange range = thesaurusId.getRange();
                        final Collection<MinetraThesaurusHandlerIf.ThesaurusTerm> terms =
                            thesaurusHandler.getTermsFromThesaurus(
                                context.getContextLibrary(),
                                thesaurusId.getUri(), tokens,
                                thesaurusId.getRelationship(),
                                range.getMinLevel(), range.getMaxLevel(),
                                false
                            );
                        if (terms != null) {
                            result.addAll(terms);
                        }
                    }
                }
                return result;
            } else {
                throw new MinetraXQueryTypeException(null, "FTST0018",
                    "Thesaurus option not supported: missing thesaurus handler");
            }
        }
    }

    /**
     * One explicit thesaurus reference: URI, relationship and level range, passed as given to the
     * handler.
     */
    public static class ThesaurusRef {
        private final String uri;
        private final String relationship;
        private final LevelRange range;

        public ThesaurusRef (final String uri, final String relationship, final LevelRange range) {
            this.uri = uri;
            this.relationship = relationship;
            this.range = range;
        }

        public String getUri () {
            return uri;
        }

        public String getRelationship () {
            return relationship;
        }

        public LevelRange getRange () {
            return range;
        }
    }

    /**
     * Ordered list of (kind, value) pairs; calculated tells whether WINDOW values are already
     * Integers and DISTANCE values already Pairs of Integers.
     */
    public static class PositionalFiltersOption implements Serializable {
		private static final long serialVersionUID = 253787568784585918L;
		private final boolean calculated;
        private final List<Pair<GeneralXqftOptions, Object>> posOptions;

        public PositionalFiltersOption(
            final List<Pair<GeneralXqftOptions, Object>> options,
            final boolean calculated) {

            this.posOptions = options;
            this.calculated = calculated;
        }

        /**
         * Returns the same instance when already calculated; otherwise builds a new calculated
         * filter and leaves the original untouched, so it can be resolved again for another
         * context.
         */
        static PositionalFiltersOption resolve (
            final PositionalFiltersOption filters, final QueryContext2 context) {
            if (filters.calculated) {
                return filters;
            }
            final List<Pair<GeneralXqftOptions, Object>> resultOptions = Lists.newArrayList();
            for (final Pair<GeneralXqftOptions, Object> p : filters.posOptions) {
                if (p.first == GeneralXqftOptions.WINDOW) {
                    final int window = evaluateInt((XQueryExpr) p.second, context);
                    resultOptions.add(new Pair<GeneralXqftOptions, Object>(GeneralXqftOptions.WINDOW,
                        Integer.valueOf(window)));
                } else if (p.first == GeneralXqftOptions.DISTANCE) {
                    resultOptions.add(new Pair<GeneralXqftOptions, Object>(GeneralXqftOptions.DISTANCE,
                        resolveRange((ExpressionRange) p.second, context)));
                } else {
                    // Flag-like kinds such as ORDERED, AT_START, AT_END and ENTIRE_CONTENT carry
                    // nothing to evaluate and are copied as is.
                    resultOptions.add(p);
                }
            }
            return (new PositionalFiltersOption(resultOptions, true));
        }

        /**
         * Shared with merge for the TIMES option. Examples: "at most 3" gives (MIN_VALUE, 3),
         * "from 2 to 5" gives (2, 5), "exactly 4" gives (4, 4).
         */
        private static Pair<Integer, Integer> resolveRange (final ExpressionRange ro,
            final QueryContext2 context) {
            final XQueryExpr minExpr = ro.getMinExpr();
            final XQueryExpr maxExpr = ro.getMaxExpr();
            if (ro.isExactly()) {
                assert maxExpr == null && minExpr != null;
                final int val = evaluateInt(minExpr, context);
                return new Pair<Integer, Integer>(val, val);
            }
            int min = Integer.MIN_VALUE;
            int max = Integer.MAX_VALUE;
            if (minExpr != null) {
                min = evaluateInt(minExpr, context);
            }
            if (maxExpr != null) {
                max = evaluateInt(maxExpr, context);
            }
            return new Pair<Integer, Integer>(min, max);
        }

        /**
         * Reads only the first item; an empty sequence gives 0.
         */
        private static int evaluateInt (final XQueryExpr expr, final QueryContext2 context) {
            final ResultSequence result = expr.evaluate(context, false);
            final XQueryValue v = result.nextItem();
            int val = 0;
            if (v != null) {
                val = v.asInt();
            }
            return val;
        }

        /*
            Access low level objects and calculated values
         */

        public boolean isOrdered () {
            // True when any ORDERED entry is present.
            for (final Pair<GeneralXqftOptions, Object> p : posOptions) {
                if (p.first == GeneralXqftOptions.ORDERED) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Several windows combine by taking the smallest, so windows 5 and 3 give 3. With no
         * window the result is Integer.MAX_VALUE, and an unresolved filter throws INTERNAL_ERROR.
         */
        public int getMinWindow () {
            int minWindow = Integer.MAX_VALUE;
            for (final Pair<GeneralXqftOptions, Object> p : posOptions) {
                if (p.first == GeneralXqftOptions.WINDOW) {
                    if (!(p.second instanceof Integer)) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "calculeted value of window must be Integer");
                    }
                    final int w = (Integer) p.second;
                    if (minWindow > w) {
                        minWindow = w;
                    }
                }
            }
            return minWindow;
        }

        public boolean isAtStart () {
            // True when any AT_START entry is present.
            for (final Pair<GeneralXqftOptions, Object> p : posOptions) {
                if (p.first == GeneralXqftOptions.AT_START) {
                    return true;
                }
            }
            return false;

        }

        public boolean isAtEnd () {
            // True when any AT_END entry is present.
            for (final Pair<GeneralXqftOptions, Object> p : posOptions) {
                if (p.first == GeneralXqftOptions.AT_END) {
                    return true;
                }
            }
            return false;
        }

        public boolean isEntireContent () {
            // True when any ENTIRE_CONTENT entry is present.
            for (final Pair<GeneralXqftOptions, Object> p : posOptions) {
                if (p.first == GeneralXqftOptions.ENTIRE_CONTENT) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Several distances intersect: the largest minimum and the smallest maximum win, so (1, 5)
         * and (3, 10) give (3, 5), while (1, 2) and (4, 6) give (4, 2). Without a DISTANCE entry
         * it returns NO_DISTANCE, which is null.
         */
        public Pair<Integer, Integer> getDistanceRange () {
            boolean existsDistanceOption = false;
            int min = Integer.MIN_VALUE;
            int max = Integer.MAX_VALUE;
            for (final Pair<GeneralXqftOptions, Object> p : posOptions) {
                if (p.first == GeneralXqftOptions.DISTANCE) {
                    existsDistanceOption = true;
                    // A DISTANCE value that is not yet a Pair means the filter was not resolved.
                    if (!(p.second instanceof Pair)) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                            "calculated value of distance option must be pair of two integers");
                    }
                    final Pair opt = (Pair) p.second;
                    final int first = (Integer) opt.first;
                    final int second = (Integer) opt.second;
                    if (min < first) {
                        min = first;
                    }
                    if (max > second) {
                        max = second;
                    }
                }
            }
            return existsDistanceOption ?
                new Pair<Integer, Integer>(Integer.valueOf(min), Integer.valueOf(max))
                : NO_DISTANCE;
        }

        @Override
        public String toString () {
            return ("PosFilter: " + posOptions.toString());
        }
    }
}
