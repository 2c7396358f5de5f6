/*
 * Wraps an ICU RuleBasedCollator chosen by locale name and strength, and uses it for ordering,
 * equality and, through ICU StringSearch, for substring tests that follow collation equivalence.
 * getInstance parses the name, keeps one prototype per normalized name in a shared map, and hands
 * each thread its own clone. The last clone is remembered per thread, so repeated requests for the
 * same name skip both the map lookup and the cloning.
 */
package com.minetra.xDB_10_5_13;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.Collation;

import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements collation for individual languages, using an ICU collator.
 */
public final class IcuCollation extends Collation {

    /**
     * Keyed by the name with its strength suffix; holds prototypes that are only cloned, never
     * returned to callers.
     */
    private static final Map<String, IcuCollation> collatorCache = new ConcurrentHashMap<String, IcuCollation>(16, 0.75f, 1);
    /**
     * Holds only the thread's most recent clone; asking for another name replaces it.
     */
    private static final ThreadLocal<IcuCollation> threadCollator = new ThreadLocal<IcuCollation>();

    private final RuleBasedCollator collator;
    private final String collationName;

    private IcuCollation(RuleBasedCollator collator, String completeCollation) {
        this.collator = collator;
        this.collationName = completeCollation;
    }

    public RuleBasedCollator getCollator() {
        return collator;
    }

    /**
     * Get IcuCollation which is an instance of this class.
     *
     * @param info           Stack trace element for the expression
     * @param completeCollation The ICU collation, optionally followed by '/', followed by a strength
     *                       (integer between 1 and 5). The default strength is 3.
     * @return The IcuCollation instance
     */
    public static IcuCollation getInstance(XQueryStackTraceElement info,
                                           String completeCollation) {
        int strength;
        int slashPos = completeCollation.indexOf('/');
        String justCollation;
        // Without a slash the strength defaults to tertiary and "/3" is appended, so "en" and
        // "en/3" share one cache key.
        if (slashPos == -1) {
            strength = Collator.TERTIARY;
            justCollation = completeCollation;
            completeCollation = completeCollation + "/3";
        } else {
            // Only the exact texts 1 to 5 are accepted, so "de/7" or "de/" raise FOCH0002; the
            // split is at the first slash, so "a/b/3" fails too.
            String str = completeCollation.substring(slashPos + 1);
            if (str.equals("1")) {
                strength = Collator.PRIMARY;
            } else if (str.equals("2")) {
                strength = Collator.SECONDARY;
            } else if (str.equals("3")) {
                strength = Collator.TERTIARY;
            } else if (str.equals("4")) {
                strength = Collator.QUATERNARY;
            } else if (str.equals("5")) {
                strength = Collator.IDENTICAL;
            } else {
                throw new MinetraXQueryErrorException(info, "FOCH0002",
                        "Illegal strength parameter in collation \"" + completeCollation + '"');
            }
            justCollation = completeCollation.substring(0, slashPos);
        }

        IcuCollation coll = threadCollator.get();
        if (coll != null && coll.collationName.equals(completeCollation)) {
            return coll;
        }
        coll = collatorCache.get(completeCollation);
        if (coll == null) {
            Locale locale = null;
            Locale[] locales = Locale.getAvailableLocales();
            // The name must equal a Locale's toString form, such as en_US, among the JDK's
            // available locales.
            for (int i = 0; i < locales.length; i++) {
                if (justCollation.equals(locales[i].toString())) {
                    locale = locales[i];
                    break;
                }
            }
            if (locale == null) {
                throw new MinetraXQueryErrorException(info, "FOCH0002",
                        "Unknown collation \"" + justCollation + '"');
            }
            RuleBasedCollator collator;
            collator = (RuleBasedCollator) Collator.getInstance(locale);
            collator.setStrength(strength);
            coll = new IcuCollation(collator, completeCollation);
            // cache
            collatorCache.put(completeCollation, coll);
        }

        // Each caller gets a fresh clone of the prototype so threads do not share one collator
        // object; the clone becomes this thread's remembered instance.
        try {
            IcuCollation cloneColl = new IcuCollation((RuleBasedCollator) coll.collator.clone(), completeCollation);
            threadCollator.set(cloneColl);
            return cloneColl;
        } catch (CloneNotSupportedException e) {
            throw new MinetraXQueryErrorException(info, "FOCH0002",
                    "Unknown collation \"" + justCollation + '"');
        }
    }


    @Override
    public int compare(String arg0, String arg1) {
        return collator.compare(arg0, arg1);
    }


    @Override
    public boolean startsWith(String str, String match) {
        StringSearch search = createSearch(str, match);
        // Only a first collation match starting at index 0 counts as a prefix.
        return search.first() == 0;
    }


    @Override
    public boolean contains(String str, String match) {
        StringSearch search = createSearch(str, match);
        return search.first() != StringSearch.DONE;
    }


    @Override
    public boolean endsWith(String str, String match) {
        StringSearch search = createSearch(str, match);
        // The last match must end at the string's end: length 10 with a last match at 7 of matched
        // length 3 gives 10. The matched length comes from the search because collation-equal text
        // can differ in length from match.
        int end = search.last();
        return end != StringSearch.DONE && end + search.getMatchLength() == str.length();
    }


    @Override
    public boolean equals(String arg0, String arg1) {
        return collator.equals(arg0, arg1);
    }


    @Override
    public String substringAfter(String str, String match) {
        StringSearch search = createSearch(str, match);
        // The cut follows the first match using its matched length, not match.length(); no match
        // gives the empty string.
        int position = search.first();
        if (position != StringSearch.DONE) {
            return str.substring(position + search.getMatchLength());
        }
        return "";
    }


    @Override
    public String substringBefore(String str, String match) {
        StringSearch search = createSearch(str, match);
        int position = search.first();
        if (position != StringSearch.DONE) {
            return str.substring(0, position);
        }
        return "";
    }

    /**
     * A new search per call over the whole string with this instance's collator, so the strength
     * set in getInstance governs matching.
     */
    private StringSearch createSearch(String str, String match) {
        return new StringSearch(match, new StringCharacterIterator(str), collator);
    }
}
