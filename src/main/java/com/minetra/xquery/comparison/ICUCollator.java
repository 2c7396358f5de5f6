/*
 * Supplies ICU collation for names of the form locale or locale/strength, where a digit from 1 to
 * 5 selects primary up to identical strength and a missing digit means tertiary. A lookup first
 * checks a per-thread slot holding the collator last returned on that thread, then a shared map of
 * configured collators keyed by the full name, and only then builds one from a JVM locale whose
 * string form matches. Every collator handed out is a private clone for the calling thread, as an
 * ICU collator that is not frozen must not be shared between threads.
 */
package com.minetra.xquery.comparison;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * XQueryCollator which is based on ICU4J.
 */
public final class ICUCollator extends StringCollator {

    /**
     * Holds the configured templates that get cloned; keys are the normalized names that always
     * carry a strength suffix.
     */
    private static final Map<String, ICUCollator> COLLATORS = new ConcurrentHashMap<String, ICUCollator>(16, 0.75f, 1);
    /**
     * Holds the clone last returned on this thread; asking for a different name replaces it, so
     * alternating between two names clones every time.
     */
    private static final ThreadLocal<ICUCollator> THREAD_LOCAL = new ThreadLocal<ICUCollator>();
    private final RuleBasedCollator collator;
    /**
     * Normalized name, so de and de/3 share one cache entry and one per-thread match.
     */
    private final String completeCollation;

    private ICUCollator(RuleBasedCollator collator, String completeCollation) {
        this.collator = collator;
        this.completeCollation = completeCollation;
    }

    public RuleBasedCollator getICURuleBasedCollator() {
        return collator;
    }

    public static ICUCollator getCollator(XQueryStackTraceElement info, String collation) {
        // Only the first slash counts. For de/2 the suffix is 2, strength becomes SECONDARY and
        // the locale part is de; de/7, or a/b/1 whose suffix is b/1, raises FOCH0002.
        int slash = collation.indexOf('/');
        int strength;
        String justCollation;
        String completeCollation;
        if (slash == -1) {
            // no slash at all, use strength 3
            strength = Collator.TERTIARY;
            justCollation = collation;
            completeCollation = collation+"/3";
        } else {
            String s = collation.substring(slash + 1);
            if (s.equals("1")) {
                strength = Collator.PRIMARY;
            } else if (s.equals("2")) {
                strength = Collator.SECONDARY;
            } else if (s.equals("3")) {
                strength = Collator.TERTIARY;
            } else if (s.equals("4")) {
                strength = Collator.QUATERNARY;
            } else if (s.equals("5")) {
                strength = Collator.IDENTICAL;
            } else {
                throw new MinetraXQueryErrorException(info, "FOCH0002", "Illegal strength parameter in collation \"" + collation+'"');
            }
            justCollation = collation.substring(0,slash);
            completeCollation = collation;
        }

        ICUCollator coll;

        /**
         * check if the thread local collator is for the same locale and strength
         */
        coll = THREAD_LOCAL.get();
        if (coll != null && coll.completeCollation.equals(completeCollation)) {
            return coll;
        }

        /**
         * check if there is a global collator for this locale and strength
         */
        coll = COLLATORS.get(completeCollation);
        if (coll == null) {
            /**
             * create new collator for the strength and locale name plus a variant
             */
            Locale locale = null;
            Locale[] available = Locale.getAvailableLocales();
            // Matching is on exact Locale.toString, so en_US is found but en-US is not, and an
            // unknown name raises FOCH0002.
            for (int i = 0; i < available.length; i++) {
                if (justCollation.equals(available[i].toString())) {
                    locale = available[i];
                    break;
                }
            }
            if (locale == null) {
                throw new MinetraXQueryErrorException(info, "FOCH0002", "Unknown collation \"" + justCollation +'"');
            }
            RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(locale);
            collator.setStrength(strength);
            // Two threads asking for a new name at the same time may each build a collator; the
            // later put replaces the earlier one, and both stay valid because each thread uses a
            // clone.
            coll = new ICUCollator(collator, completeCollation);

            // no eviction of collators possible!
            COLLATORS.put(completeCollation, coll);
        }
        /**
         * the collator must be set in the thread local storage of this thread
         */
        try {
            // The cached template itself is never returned; the clone keeps the strength set on
            // the template.
            ICUCollator cloneColl = new ICUCollator((RuleBasedCollator) coll.collator.clone(), completeCollation);
            THREAD_LOCAL.set(cloneColl);
            return cloneColl;
        }
        catch (CloneNotSupportedException cnse) {
            // A clone failure is reported with the same FOCH0002 error as an unknown collation.
            throw new MinetraXQueryErrorException(info, "FOCH0002", "Unknown collation \"" + justCollation + '"');
        }

    }

	public int compare(String a, String b) {
		return collator.compare(a, b);
	}

	public boolean startsWith(String haystack, String needle) {
		StringSearch search = getStringSearch(haystack, needle);
		// Matches follow the collator's strength rather than exact characters, and a first match
		// at index 0 means the haystack starts with the needle.
		return search.first() == 0;
	}

	public boolean contains(String haystack, String needle) {
		StringSearch search = getStringSearch(haystack, needle);
		return search.first() != -1;
	}

	public boolean endsWith(String haystack, String needle) {
		StringSearch search = getStringSearch(haystack, needle);
		int last = search.last();
		// The last match must end exactly at the haystack's end; in a haystack of length 5, a
		// match at 3 of length 2 counts.
		return last != -1 && last + search.getMatchLength() == haystack.length();
	}

	public boolean equals(String a, String b) {
		return collator.equals(a, b);
	}

	public String substringAfter(String haystack, String needle) {
		StringSearch search = getStringSearch(haystack, needle);
		int index = search.first();
		if (index != -1) {
            // The match length is used rather than the needle's length, because a collation-equal
            // match can span a different number of chars.
            return haystack.substring(index + search.getMatchLength());
        }
		// A needle that is not found gives an empty string, as in substringBefore.
		return "";
	}

	public String substringBefore(String haystack, String needle) {
		StringSearch search = getStringSearch(haystack, needle);
		int index = search.first();
		if (index != -1) {
			return haystack.substring(0, index);
        }
		return "";
	}

	private StringSearch getStringSearch(String haystack, String needle) {
		return new StringSearch(needle, new StringCharacterIterator(haystack), collator);
	}
 
}
