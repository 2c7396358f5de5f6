/*
 * Collation backed by an ICU RuleBasedCollator, chosen by a locale name with an optional
 * "/strength" suffix. getCollation parses the name and returns the thread's last instance if its
 * key matches. Otherwise it fetches or builds a shared instance in the cache and returns a fresh
 * clone, which it remembers for the thread. Substring operations run ICU StringSearch with the
 * same collator, so matches follow collation equivalence rather than exact characters.
 */
package com.minetra.xDB_10_3_0;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IcuCollation extends Collation
{
    /**
     * Keyed by the processed name; the shared instances stored here are only cloned, never
     * returned to callers.
     */
    private static final Map<String, IcuCollation> collationCache = new ConcurrentHashMap<String, IcuCollation>(16, 0.75f, 1);
    /**
     * Holds each thread's most recent clone, so repeated lookups of one name skip both the cache
     * and cloning.
     */
    private static final ThreadLocal<IcuCollation> lastCollation = new ThreadLocal<IcuCollation>();

    private final RuleBasedCollator collator;
    private final String completeCollation;

    private IcuCollation(RuleBasedCollator collator, String completeCollation)
    {
        this.collator = collator;
        this.completeCollation = completeCollation;
    }

    public static IcuCollation getCollation(XQueryStackTraceElement info, String collation)
    {
        String processedCollation = null;
        String onlyCollation = null;
        // The default 2 equals ICU's Collator.TERTIARY, matching the "/3" key that a name without
        // a suffix receives.
        int strength = 2;
        int slashIndex = collation.indexOf('/');
        if (slashIndex == -1) {
            onlyCollation = collation;
            // Appending "/3" makes "de" and "de/3" share one cache key and one collator.
            processedCollation = onlyCollation + "/3";
        }
        else {
            String strengthStr = collation.substring(slashIndex + 1);
            if (strengthStr.equals("1")) {
                strength = Collator.PRIMARY;
            }
            else if (strengthStr.equals("2")) {
                strength = Collator.SECONDARY;
            }
            else if (strengthStr.equals("3")) {
                strength = Collator.TERTIARY;
            }
            else if (strengthStr.equals("4")) {
                strength = Collator.QUATERNARY;
            }
            else if (strengthStr.equals("5")) {
                strength = Collator.IDENTICAL;
            }
            else {
                // Only the suffixes 1 to 5 are accepted, so "de/7" or "de/" raises FOCH0002.
                throw new MinetraXQueryErrorException(info, "FOCH0002", "Illegal strength parameter in collation \"" + collation + '"');
            }
            onlyCollation = collation.substring(0, slashIndex);
            processedCollation = collation;
        }

        IcuCollation coll = lastCollation.get();
        // A different name replaces nothing here; the thread-local is only overwritten after a new
        // clone is made.
        if (coll != null && coll.completeCollation.equals(processedCollation)) {
            return coll;
        }

        // Look up the shared instance in the cache, creating it if needed.
        coll = collationCache.get(processedCollation);
        if (coll == null) {
            Locale locale = null;
            Locale[] available = Locale.getAvailableLocales();
            for (int i = 0; i < available.length; i++) {
                // The name must equal Locale.toString exactly, so "en_US" is found but "en-US" is
                // not.
                if (onlyCollation.equals(available[i].toString())) {
                    locale = available[i];
                    break;
                }
            }
            if (locale == null) {
                throw new MinetraXQueryErrorException(info, "FOCH0002", "Unknown collation \"" + onlyCollation + '"');
            }

            RuleBasedCollator collator = (RuleBasedCollator)Collator.getInstance(locale);
            collator.setStrength(strength);
            coll = new IcuCollation(collator, processedCollation);
            // Two threads that miss at the same time can each build an instance; the later put
            // replaces the earlier one.
            collationCache.put(processedCollation, coll);
        }

        // Return a per-thread clone to ensure thread safety
        try {
            // Each lookup that misses the thread-local path creates a new clone and replaces the
            // thread's previous one.
            IcuCollation cloneColl = new IcuCollation((RuleBasedCollator)coll.collator.clone(), processedCollation);
            lastCollation.set(cloneColl);
            return cloneColl;
        }
        catch (CloneNotSupportedException cnse) {
            // A clone failure is reported with the same FOCH0002 error as an unknown locale.
            throw new MinetraXQueryErrorException(info, "FOCH0002", "Unknown collation \"" + onlyCollation + '"');
        }
    }

    @Override
    public int compare(String a, String b)
    {
        return collator.compare(a, b);
    }

    @Override
    public boolean startsWith(String haystack, String needle)
    {
        StringSearch search = createSearch(haystack, needle);
        // The first collation match must start at index 0 for the prefix test to hold.
        return search.first() == 0;
    }

    @Override
    public boolean contains(String haystack, String needle)
    {
        StringSearch search = createSearch(haystack, needle);
        return search.first() != -1;
    }

    @Override
    public boolean endsWith(String haystack, String needle)
    {
        StringSearch search = createSearch(haystack, needle);
        int last = search.last();
        // The last match must end exactly at the haystack's end; the match length comes from the
        // search, since a collation-equal match may differ in length from the needle.
        return last != -1 && last + search.getMatchLength() == haystack.length();
    }

    @Override
    public String substringAfter(String haystack, String needle)
    {
        StringSearch search = createSearch(haystack, needle);
        int index = search.first();
        if (index != -1) {
            // Cuts after the matched text using the search's match length rather than
            // needle.length(), because the two can differ under collation.
            return haystack.substring(index + search.getMatchLength());
        }
        else {
            // No match gives the empty string rather than null.
            return "";
        }
    }

    @Override
    public String substringBefore(String haystack, String needle)
    {
        StringSearch search = createSearch(haystack, needle);
        int index = search.first();
        if (index != -1) {
            return haystack.substring(0, index);
        }
        else {
            return "";
        }
    }

    private StringSearch createSearch(String haystack, String needle)
    {
        // A new StringSearch is built on every call, over a character iterator of the haystack and
        // this instance's collator.
        return new StringSearch(needle, new StringCharacterIterator(haystack), collator);
    }
}
