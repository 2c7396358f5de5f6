/*
 * Answers a path step by reading matching nodes straight from a MinetraIndex, using a list of
 * IndexConditions that together narrow the keys to fetch. Each evaluation gets its own
 * InodeIndexLookupResult. It steps the conditions through their key combinations odometer-style
 * and lets them write start and end keys into a shared Lookup. It then asks the index for matching
 * keys, checks each key against the conditions the index could not apply, and streams out the
 * nodes of every accepted key. Lookup turns the collected keys into a single exact-key fetch or a
 * range or prefix scan, swapping start and end for descending scans.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.DomIndexKeyIterator;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomNodeIteratorIf;
import com.minetra.dom.DomMinetraNodeIteratorIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * An inode that performs a lookup in an index.
 */
class InodeIndexLookup extends InodeIndexProbeWithPlan {
    /**
     * Conditions in key order: those up to and including the first whose initializeLookup returns
     * false can bound the index scan, and any after it are only checked against each returned key.
     */
    List<IndexCondition> conditions;

    /**
     * Number of key parts the index holds; Lookup sizes its key lists to it, and the debug output
     * compares supportedKeys against it.
     */
    private final int numIndexKeys;
    private final boolean ascending;
    private final boolean matchesCompletePath;
    /**
     * Set by enableOrderOptimization; when true, each accepted index key is handed to the result's
     * order instruction before its nodes are returned.
     */
    private boolean updateOrderInstruction;

    InodeIndexLookup(final MinetraIndex index, final boolean matchesCompletePath, final int numIndexKeys, final boolean ascending) {
        super(index);
        this.conditions = Lists.newArrayListWithExpectedSize(3);
        this.matchesCompletePath = matchesCompletePath;
        this.numIndexKeys = numIndexKeys;
        this.ascending = ascending;
    }

    void addCondition(IndexCondition condition) {
        conditions.add(condition);
    }

    /**
     * initialize must run before the first getNextNodeFromIndex, since it fixes supportedKeys and
     * builds the per-result conditions that updateLookup and acceptKey index into.
     */
    @Override
    InodeResult createInodeResult(final PathExprResultWithIndex result) {
        InodeIndexLookupResult inodeResult = new InodeIndexLookupResult(result);
        inodeResult.initialize();
        return inodeResult;
    }

    /**
     * Per-evaluation state with its own Lookup and condition instances, while the condition list
     * and flags come from the enclosing inode.
     */
    class InodeIndexLookupResult extends InodeIndexResult {
        /**
         * How many leading conditions feed the index lookup; conditions from this position on are
         * applied to keys by acceptKey instead.
         */
        int supportedKeys;

        private List<IndexCondition> resultConditions;
        private DomIndexKeyIterator keyIterator;
        Iterator<XQueryValueIf> nodeIterator;
        Lookup lookup = new Lookup();
        /**
         * Makes the first updateLookup initialize every supported condition instead of advancing
         * the last one.
         */
        private boolean firstLookup = true;

        InodeIndexLookupResult(final PathExprResultWithIndex result) {
            super(result);
        }

        private void initialize() {
            for (IndexCondition condition : conditions) {
                // supportedKeys is incremented before the check, so the condition that returns
                // false is still counted: with three conditions where the second returns false,
                // supportedKeys becomes 2 and only the third is left to acceptKey.
                supportedKeys++;
                if (!condition.initializeLookup(lookup)) {
                    break;
                }
            }
            createResultConditions();
        }

        void createResultConditions() {
            resultConditions = Lists.newArrayListWithExpectedSize(conditions.size());
            for (IndexCondition condition : conditions) {
                // Every condition gets an instance made from the result's predicate, including
                // unsupported ones, because acceptKey reads positions past supportedKeys.
                resultConditions.add(condition.initializeFromPredicate(result));
            }
        }

        @Override
        XQueryValueIf getNextNodeFromIndex() {
            // Drains the current node iterator and only then asks for the next accepted key;
            // returns null once no key combination is left.
            do {
                if (nodeIterator != null && nodeIterator.hasNext()) {
                    return nodeIterator.next();
                }
            } while (nextNodeIteratorFromIndexLookup());
            return null;
        }

        boolean nextNodeIteratorFromIndexLookup() {
            while (true) {
                // Keys the current scan still offers are tried first; a rejected key is skipped
                // and the next one is read from the same scan.
                if (keyIterator != null && keyIterator.hasNext()) {
                    Object keyFromIndex = keyIterator.next();
                    if (acceptKey(keyFromIndex)) {
                        // Done before the nodes are handed out, so the order instruction already
                        // holds the key of the nodes that follow.
                        if (updateOrderInstruction) {
                            result.setKeyInOrderInstruction(keyFromIndex);
                        }
                        final DomNodeIteratorIf nodes = keyIterator.getNodes();
                        nodeIterator = new Iterator<XQueryValueIf>() { //wrap the iterator to stop casting it if we end up not needing it
                            @Override
                            public boolean hasNext() {
                                return nodes.hasNext();
                            }

                            @Override
                            public XQueryValueIf next() {
                                return nodes.next();
                            }

                            @Override
                            public void remove() {
                                throw new UnsupportedOperationException();
                            }
                        };
                        return true;
                    }
                    continue;
                }
                // The scan is used up, so the conditions move to their next key combination and a
                // fresh scan starts; when no combination is left the whole lookup ends.
                if (!updateLookup()) {
                    return false;
                }
                printLookingUpInIndex();
                keyIterator = lookup.lookup();
            }
        }

        /**
         * Steps the supported conditions like an odometer: after the first call, the rightmost
         * condition whose hasNextKey is true is advanced until its updateLookup reports a possible
         * match, and every condition to its right is reset with initialize and advanced again.
         * With A keys {1,2} and B keys {x,y} the calls yield (1,x), (1,y), (2,x), (2,y) and then
         * false. A reset condition that runs out of keys also ends the lookup with false.
         */
        boolean updateLookup() {
            int i;
            if (!firstLookup) {
                boolean canMatch = false;
                do {
                    for (i = supportedKeys - 1; i >= 0; i--) {
                        IndexCondition condition = resultConditions.get(i);
                        if (condition.hasNextKey()) {
                            canMatch = condition.updateLookup(lookup);
                            break;
                        }
                    }
                    // No supported condition has a key left, so every combination has been tried.
                    if (i < 0) {
                        return false;
                    }
                } while (!canMatch);
            } else {
                firstLookup = false;
                // Starting at -1 lets the loop below initialize all supported conditions,
                // beginning with the first.
                i = -1;
            }
            for (i++; i < supportedKeys; i++) {
                IndexCondition condition = resultConditions.get(i);
                condition.initialize(ascending);
                boolean canMatch = false;
                while (!canMatch) {
                    if (!condition.hasNextKey()) {
                        return false;
                    }
                    canMatch = condition.updateLookup(lookup);
                }
            }
            return true;
        }

        /**
         * Writes only when the INDEX_DEBUG stream is enabled for the context; one-element keys are
         * unwrapped so a single-key index prints a plain value.
         */
        protected void printLookingUpInIndex() {
            List<Object> start = lookup.fromKey;
            List<Object> end = lookup.toKey;
            PathExpr expr = result.getPathExpr();
            PrintWriter indexDebugOut = expr.getSettings().getDebugStream(result.getContext(), Settings.Type.INDEX_DEBUG);
            if (indexDebugOut != null) {
                Object startkey = start != null && start.size() == 1 ? start.get(0) : start;
                Object endkey = end != null && end.size() == 1 ? end.get(0) : end;
                // A lookup on all key parts where at least one side is a single value prints as
                // one range; otherwise the two key lists print side by side as a scan with its
                // direction.
                if (supportedKeys >= numIndexKeys && (!(startkey instanceof List) || !(endkey instanceof List))) {
                    indexDebugOut.println(result.getInfo() + "Looking up \"" + getRangeString(startkey, endkey, lookup.startComparisonExclusive, lookup.endComparisonExclusive) + "\" in index \"" + index.getName() + "\"");
                } else {
                    StringBuilder startSB = new StringBuilder();
                    StringBuilder endSB = new StringBuilder();
                    buildStartAndEndStrings(start, end, startSB, endSB, lookup.startComparisonExclusive, lookup.endComparisonExclusive);
                    indexDebugOut.println(result.getInfo() + "Scanning from \"" + startSB.toString() + "\" to \"" + endSB.toString() + "\" " + (ascending ? "ascending" : "descending") + " in index \"" + index.getName() + "\"");
                }
            }
        }

        /**
         * Terms are gathered into a HashSet, so duplicates print once and their order is not
         * fixed, giving for example: using thesaurus and terms ["a", "b"].
         */
        void printThesaurusAndTerms(Query query) {
            PathExpr expr = result.getPathExpr();
            PrintWriter indexDebugOut = expr.getSettings().getDebugStream(result.getContext(), Settings.Type.INDEX_DEBUG);
            if (indexDebugOut != null) {
                Set<String> terms = new HashSet<String>();
                query.getTerms(terms);
                StringBuffer sb = new StringBuffer();
                sb.append("  using thesaurus and terms [");
                StringBuffer termsStr = new StringBuffer();
                for (String term : terms) {
                    if (termsStr.length() > 0) {
                        termsStr.append(", ");
                    }
                    termsStr.append('\"');
                    termsStr.append(term);
                    termsStr.append('\"');
                }
                sb.append(termsStr);
                sb.append(']');
                indexDebugOut.println(sb.toString());
            }
        }

        /**
         * See if the key is acceptable as the check of supported conditions
         * is only partial. (in particular, the index was asked to match
         * the beginning of the key, not the part that may also be a range)
         */
        private boolean acceptKey(Object key) {
            // Starts at supportedKeys, so when every condition is supported each key is accepted
            // without checks.
            for (int i = supportedKeys; i < resultConditions.size(); i++) {
                IndexCondition condition = resultConditions.get(i);
                if (!condition.apply(key)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The plan is an inodeindexlookup element holding an index element with name, ordering, the
     * index text and an optional user description; each condition's plan is built under the index
     * element and then appended to the outer element.
     */
    @Override
    org.w3c.dom.Element addIndexPlanCore(final Document document, final org.w3c.dom.Element parent) {
        org.w3c.dom.Element element = document.createElement("inodeindexlookup");
        parent.appendChild(element);
        org.w3c.dom.Element indexElement = document.createElement("index");
        element.appendChild(indexElement);
        element.setAttribute("numconditions", Integer.toString(conditions.size()));
        indexElement.setAttribute("name", index.getName());
        indexElement.setAttribute("ordering", index.getOrderingAsString());
        indexElement.setTextContent(index.toString());
        final String userDescription = index.getDescription();
        if (userDescription != null) {
            final org.w3c.dom.Element userDescriptionElement = document.createElement("userdescription");
            indexElement.appendChild(userDescriptionElement);
            userDescriptionElement.setTextContent(userDescription);
        }
        for (IndexCondition condition : conditions) {
            element.appendChild(condition.addIndexPlan(document, indexElement));
        }
        return element;
    }

    @Override
    boolean matchesCompletePath() {
        return matchesCompletePath;
    }

    /**
     * Turns on the per-key update of the result's order instruction in
     * nextNodeIteratorFromIndexLookup.
     */
    @Override
    void enableOrderOptimization() {
        this.updateOrderInstruction = true;
    }

    /**
     * Formats one key part. Only start is printed when end is null or the same object as start,
     * and only end when start is null. Otherwise it prints an interval whose brackets show
     * exclusivity: start 3, end 7, startExcl true, endExcl false gives (3,7].
     */
    private static void appendRange(StringBuilder buf, Object start, Object end, boolean startExcl, boolean endExcl) {
        if (end != null && end != start) {
            if (start == null) {
                buf.append(end);
            } else {
                buf.append(startExcl ? '(' : '[');
                buf.append(start);
                buf.append(',');
                buf.append(end);
                buf.append(endExcl ? ')' : ']');
            }
        } else {
            buf.append(start);
        }
    }

    /**
     * When either side is a list, positions are paired up to the longer list and missing entries
     * count as null: start [1, 4] and end [null, 9] with both bounds inclusive give [1, [4,9]].
     */
    private static String getRangeString(Object start, Object end, boolean startExcl, boolean endExcl) {
        StringBuilder buf = new StringBuilder();
        if (start instanceof List || end instanceof List) {
            List<?> startList = (List) start;
            List<?> endList = (List) end;
            int startSize = startList == null ? 0 : startList.size();
            int endSize = endList == null ? 0 : endList.size();
            int maxSize = Math.max(startSize, endSize);
            buf.append('[');
            for (int i = 0; i < maxSize; i++) {
                if (i != 0) {
                    buf.append(", ");
                }
                Object startObject = startList != null && i < startSize ? startList.get(i) : null;
                Object endObject = endList != null && i < endSize ? endList.get(i) : null;
                appendRange(buf, startObject, endObject, startExcl, endExcl);
            }
            buf.append(']');
        } else {
            appendRange(buf, start, end, startExcl, endExcl);
        }
        return buf.toString();
    }

    /**
     * Walks the positions of start and reads end at the same positions; a parenthesis marks
     * exclusivity only where both values are present and differ, so start [1, 3], end [1, 8] with
     * startExcl true and endExcl false give [1, (3] and [1, 8].
     */
    private static void buildStartAndEndStrings(final List<?> start, final List<?> end, final StringBuilder startSB, final StringBuilder endSB, boolean startExcl, boolean endExcl) {
        startSB.append("[");
        endSB.append("[");
        for (int ctr = 0; ctr < start.size(); ctr++) {
            if (ctr > 0) {
                startSB.append(", ");
                endSB.append(", ");
            }
            Object startObject = start.get(ctr);
            Object endObject = end.get(ctr);
            if (startObject != null && endObject != null && !startObject.equals(endObject)) {
                if (startExcl) {
                    startSB.append("(");
                }
                startSB.append(startObject);
                endSB.append(endObject);
                if (endExcl) {
                    endSB.append(")");
                }
            } else {
                startSB.append(startObject);
                endSB.append(endObject);
            }
        }
        startSB.append("]");
        endSB.append("]");
    }

    /**
     * Wrapper class for a key that is already known so it doesn't need to be looked up.
     */
    private static final class KnownKeyNodeIteratorWrapper implements DomIndexKeyIterator {
        private final Object key;
        private final DomMinetraNodeIteratorIf nodes;
        private boolean used;

        /**
         * getNodesByKey is called here at construction, and the key itself is then returned
         * exactly once by next.
         */
        private KnownKeyNodeIteratorWrapper(Object key, MinetraIndex index) {
            if (key instanceof List) {
                key = com.google.common.collect.Lists.newArrayList((List) key); //make copy so lookup becomes independent of this instance
            }
            this.key = key;
            this.nodes = index.getNodesByKey(key);
        }

        @Override
        public DomMinetraNodeIteratorIf getNodes() {
            return nodes;
        }

        @Override
        public IterableIterator<Object> iterator() {
            return this;
        }

        @Override
        public boolean hasNext() {
            return !used;
        }

        @Override
        public Object next() {
            if (used) {
                throw new NoSuchElementException();
            }
            used = true;
            return key;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Key bounds shared between the conditions and the index: conditions write values per key
     * position and lookup turns them into an index request. fromKey is always the scan start and
     * toKey the scan end, so a descending scan swaps which one holds the lower values.
     */
    final class Lookup {
        private List<Object> fromKey;
        /**
         * Stays null until setRangeLookup; a null end key makes lookup treat the end as a prefix.
         */
        private List<Object> toKey;
        private boolean startPrefix;
        private boolean endPrefix;
        /**
         * One-shot overrides: lookup reads and clears them, so an inclusive setting applies only
         * to the very next scan.
         */
        private boolean nextLookupStartInclusive;
        private boolean nextLookupEndInclusive;
        /**
         * Only ever ORed on, so once a side is exclusive it stays exclusive for every later scan
         * of this Lookup, apart from the one-shot inclusive overrides.
         */
        private boolean startComparisonExclusive;
        private boolean endComparisonExclusive;
        private boolean hasRangeCondition;

        Lookup() { //initialize the start key to nulls
            truncateKeyToLength(numIndexKeys);
        }

        /**
         * Replaces the keys with all-null lists of the given length rather than shortening them,
         * so any values set earlier are lost; toKey is rebuilt only if a range was already set up.
         */
        private void truncateKeyToLength(int length) {
            fromKey = com.google.common.collect.Lists.newArrayList(java.util.Collections.nCopies(length, (Object) null));
            if (toKey != null) {
                toKey = com.google.common.collect.Lists.newArrayList(fromKey);
            }
        }

        DomIndexKeyIterator lookup() {
            // the lookup is a prefix lookup (so no upper value is needed) if the last value in the match key list
            // is either a null value or the start key is a prefix of the end key
            boolean prefix = startPrefix || fromKey.get(numIndexKeys - 1) == null;
            boolean endprefix = endPrefix || null == toKey || toKey.get(numIndexKeys - 1) == null;
            Object from = numIndexKeys == 1 ? fromKey.get(0) : fromKey;
            // Overrides are copied and cleared so they affect this scan only: with
            // startComparisonExclusive and nextLookupStartInclusive both true, this call passes
            // false for start exclusivity and the next call passes true.
            boolean nextLookupStartInclCopy = nextLookupStartInclusive;
            nextLookupStartInclusive = false;
            boolean nextLookupEndInclCopy = nextLookupEndInclusive;
            nextLookupEndInclusive = false;
    
            // The exact key is fetched directly only when there is no range condition and neither
            // prefix flag is set.
            if (!hasRangeCondition) {
                if (!startPrefix && !endPrefix) {
                    // the exact key is known: fetch its nodes directly
                    return new KnownKeyNodeIteratorWrapper(from, index);
                }
            }
            // A single-key index passes bare values to the index, while a multi-key index passes
            // the whole lists.
            Object to = numIndexKeys == 1 && toKey != null ? toKey.get(0) : toKey;
            return index.getKeysInRange(from, to, prefix, endprefix, !nextLookupStartInclCopy && startComparisonExclusive, !nextLookupEndInclCopy && endComparisonExclusive, !ascending);
        }

        /**
         * A descending scan starts at the high end, so there the lower bound is the scan end and
         * goes into toKey; setUpperBound mirrors this.
         */
        void setLowerBound(int keyIndex, Object nextIndexKey) {
            if (ascending) {
                // save the value to fromKey, except if we have an empty range
                if (fromKey != null) {
                    fromKey.set(keyIndex, nextIndexKey);
                }
            } else {
                if (toKey != null) {
                    toKey.set(keyIndex, nextIndexKey);
                }
            }
        }

        void setUpperBound(int keyIndex, Object nextIndexKey) {
            if (ascending) {
                if (toKey != null) {
                    toKey.set(keyIndex, nextIndexKey);
                }
            } else if (fromKey != null) {
                // save the value to fromKey, except if we have an empty range
                fromKey.set(keyIndex, nextIndexKey);
            }
        }

        /**
         * Inclusive overrides are mapped to scan start or end by direction, in the same way as the
         * bounds.
         */
        void setNextLookupStartInclusive(boolean inclusive) {
            if (ascending) {
                nextLookupStartInclusive = inclusive;
            } else {
                nextLookupEndInclusive = inclusive;
            }
        }

        public void setNextLookupEndInclusive(boolean inclusive) {
            if (ascending) {
                nextLookupEndInclusive = inclusive;
            } else {
                nextLookupStartInclusive = inclusive;
            }
        }

        /**
         * Set the comparison to be exclusive. For example when comparing two possible keys that reside
         * at the position where 2 ranges of a multi-key index meet, such as (3,5) and (3,6). The key table
         * looks like 1,2,3,4,fromkey,5,6,7,toKey - the node matching fromKey should not be returned so the
         * comparison needs to be index.compareKeys &gt; 0 rather than  index.compareKeys &gt;= 0.
         *
         * @param b should the comparison be exclusive?
         */
        void setLowerBoundExclusive(boolean b) {
            if (ascending) {
                startComparisonExclusive |= b;
            } else {
                endComparisonExclusive |= b;
            }
        }

        void setUpperBoundExclusive(boolean b) {
            if (ascending) {
                endComparisonExclusive |= b;
            } else {
                startComparisonExclusive |= b;
            }
        }
        
        /**
         * toKey copies fromKey as it is at this call, so parts set before it appear in both ends
         * and parts set after it only on the side they are written to.
         */
        void setRangeLookup() {
            hasRangeCondition = true;
            toKey = com.google.common.collect.Lists.newArrayList(fromKey); // the end key starts as a copy of the start key
        }
        
        /**
         * Because truncation replaces the key lists, this must come before any bounds are set;
         * both prefix flags then short-circuit the reads of the last key position in lookup.
         */
        void setPrefixLookup(int prefixIndex) {
            startPrefix = true;
            endPrefix = true;
            truncateKeyToLength(prefixIndex); // for prefix queries only the first prefixIndex values are used               
        }

        /**
         * Reads the live start key, which in a descending scan holds the upper bounds.
         */
        public Object getStartKeyAt(int idx) {
            return fromKey.get(idx);
        }
        
        public List<Object> getStartKey() {
            return fromKey;
        }
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        visitor.addAttribute("ascending", ascending);
        visitor.addAttribute("conditions", conditions.size());
    }
}
