/*
 * Runs index lookups for a path step. Each lookup iterator first lets the conditions fill a
 * LookupBounds, then turns the bounds into an index cursor again and again. It filters each key
 * through the conditions that did not shape the bounds and yields the nodes stored under each
 * accepted key. advanceBounds steps the bound conditions like an odometer, with the last one
 * varying fastest, so the iterator opens one cursor per combination of their values. Start and end
 * bounds are swapped for descending scans, each lookup is recorded with the query monitor and
 * logged when index debugging is on, and the plan XML describes the index and its conditions.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.IndexKeyCursor;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.NodeCursor;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class IndexLookup extends IndexLookupBase {
    /**
     * Conditions on the index keys.
     */
    List<IndexCondition> conditions = Lists.newArrayListWithExpectedSize(3);

    /**
     * Number of keys in the index.
     */
    private final int numIndexKeys;

    /**
     * Scan direction.
     */
    private final boolean ascending;

    /**
     * Set to true if this lookup may deliver the exact result set.
     */
    private final boolean matchesCompletePath;

    /**
     * If set, the result context is notified of each matching key.
     */
    private boolean collectKeys;

    /**
     * numIndexKeys sizes every bounds key list; with a value of 1 a lookup passes the bare key
     * instead of a list.
     */
    IndexLookup(MinetraIndex index, boolean matchesCompletePath, int numIndexKeys, boolean ascending) {
        super(index);
        this.matchesCompletePath = matchesCompletePath;
        this.numIndexKeys = numIndexKeys;
        this.ascending = ascending;
    }

    /**
     * Order matters: initialize walks the conditions in this order, and advanceBounds varies the
     * last bound condition fastest.
     */
    void addCondition(IndexCondition condition) {
        conditions.add(condition);
    }

    @Override
    AbstractPathStep.StepResults createResults(IndexedPathExpr result) {
        LookupIterator iterator = new LookupIterator(result);
        // initialize must run before the first nextNode, because it sets matchedConditions and
        // fills the conditionList that advanceBounds and matchesRemainingConditions read.
        iterator.initialize();
        return iterator;
    }

    /**
     * Mutable key range owned by one iterator: conditions write keys and flags into it, and
     * nextLookup turns its current state into one cursor.
     */
    final class LookupBounds {
        /**
         * Index lookup values. If startValues.size() > 1, this is a composite
         * index lookup, and the List contains key values for the individual
         * index keys.
         */
        private List<Object> startValues;
        private List<Object> endValues;

        /**
         * Lookup is done with a list that's shorter than the number of keys in the
         * index. An index lookup is translated to a prefix lookup on the index.
         */
        private boolean startPrefixOnly;
        private boolean endPrefixOnly;

        /**
         * Start of the next lookup is inclusive.
         */
        private boolean startInclusive;

        /**
         * End of the next lookup is inclusive.
         */
        private boolean endInclusive;

        /**
         * Exclusivity is sticky: markStartExclusive and markEndExclusive only OR into these flags,
         * so once set they hold for every later lookup of this iterator, while an inclusive flag
         * overrides them for a single lookup only.
         */
        private boolean startExclusive;
        private boolean endExclusive;

        /**
         * Lookup scans from start to end keys (range, starts-with or exists condition) instead of
         * looking up the start key alone.
         */
        private boolean rangeLookup;

        /**
         * endValues stays null until markRangeLookup, so end keys set before then are dropped.
         */
        LookupBounds() {
            resetKeys(numIndexKeys);
        }

        private void resetKeys(int length) {
            // Every slot starts null, and a null last key makes nextLookup treat the key as a
            // prefix; an existing end list is reset to a separate copy of the same nulls.
            startValues = Lists.newArrayList(Collections.nCopies(length, null));
            if (endValues != null)
                endValues = Lists.newArrayList(startValues);
        }

        /**
         * The start key bound at keyIndex.
         */
        Object getValue(int keyIndex) {
            return startValues.get(keyIndex);
        }

        /**
         * The start keys of a composite index, handed on with the full-text key's position.
         */
        List<Object> getPrefixKeys() {
            return startValues;
        }

        IndexKeyCursor nextLookup() {
            // Example: with a two-key index and startValues [a, null], prefix is true and the scan
            // covers every key beginning with a. When startPrefixOnly is set, the || stops before
            // the get, so a key list shortened by setPrefixLookup is never read at numIndexKeys-1.
            boolean prefix = startPrefixOnly || startValues.get(numIndexKeys-1) == null;
            boolean endprefix = endPrefixOnly || endValues == null || endValues.get(numIndexKeys-1)==null;
            Object from = numIndexKeys == 1 ? startValues.get(0) : startValues;
            // The inclusive flags are one-shot: they are copied, then cleared, so they affect only
            // this lookup and cancel the sticky exclusive flag for it. Example: with
            // startExclusive and startInclusive both true, the start passes as not exclusive, and
            // the next lookup starts exclusive again.
            boolean nextLookupStartInclCopy = startInclusive;
            startInclusive = false;
            boolean nextLookupEndInclCopy = endInclusive;
            endInclusive = false;
            // Range, starts-with and prefix lookups scan between the two key lists, reversed when
            // descending; any other lookup is an exact match on the start key.
            if (rangeLookup || startPrefixOnly || endPrefixOnly) {
                Object to = numIndexKeys == 1 ? endValues.get(0) : endValues; 
                return index.scan(from, to, prefix, endprefix,
                        !nextLookupStartInclCopy&&startExclusive, !nextLookupEndInclCopy&&endExclusive, !ascending);
            } else {
                return new IndexKeyIterator(from, index);
            }
        }

        void setStartKey(int keyIndex, Object nextIndexKey) {
            // On a descending scan the caller's start key is written into endValues and its end
            // key into startValues. A write to a list that is still null, such as endValues before
            // markRangeLookup, is dropped.
            if (ascending) {
                if (startValues != null)
                    startValues.set(keyIndex, nextIndexKey);
            } else if (endValues != null)
                endValues.set(keyIndex, nextIndexKey);
        }

        void setEndKey(int keyIndex, Object nextIndexKey) {
            if (ascending) {
                if (endValues != null)
                    endValues.set(keyIndex, nextIndexKey);
            } else if (startValues != null)
                startValues.set(keyIndex, nextIndexKey);
        }

        void setStartInclusive(boolean inclusive) {
            if (ascending)
                startInclusive = inclusive;
            else
                endInclusive = inclusive;
        }

        public void setEndInclusive(boolean inclusive) {
            if (ascending)
                endInclusive = inclusive;
            else
                startInclusive = inclusive;
        }

        void markStartExclusive(boolean exclusive) {
            if (ascending)
                startExclusive |= exclusive;
            else
                endExclusive |= exclusive;
        }

        void markEndExclusive(boolean exclusive) {
            if (ascending)
                endExclusive |= exclusive;
            else
                startExclusive |= exclusive;
        }

        void markRangeLookup() {
            rangeLookup = true;
            // The end keys begin as a copy of the current start keys, so positions already fixed
            // hold the same objects on both sides; rangeToString's identity test then prints such
            // a key once, and later writes change only one list.
            endValues = Lists.newArrayList(startValues);
        }

        /**
         * Both sides become prefix lookups over prefixIndex null slots, and any end list is reset
         * to match.
         */
        void setPrefixLookup(int prefixIndex) {
            startPrefixOnly = endPrefixOnly = true;
            resetKeys(prefixIndex);
        }

        /**
         * Same as getValue: reads the live start list.
         */
        public Object getKey(int idx) {
            return startValues.get(idx);
        }

        public List<Object> getStartValues() {
            return startValues;
        }
    }

    class LookupIterator extends BaseIterator {
        LookupBounds bounds = new LookupBounds();

        /**
         * Makes the first advanceBounds call start every bound condition from its first value
         * instead of advancing one.
         */
        private boolean firstPass = true;

        Iterator<XQueryValue> nodeIterator;
        /**
         * Number of leading conditions that shape the bounds; the conditions after them are
         * checked per key in matchesRemainingConditions.
         */
        int matchedConditions;

        private IndexKeyCursor indexCursor;

        LookupIterator(IndexedPathExpr result) {
            super(result);
        }

        private void initialize() {
            for (IndexCondition condition : conditions) {
                // The counter rises before the check, so the condition whose applyLookupRest
                // returns false still counts as shaping the bounds, and only the conditions after
                // it are tested per key.
                matchedConditions++;
                if (!condition.applyLookupRest(bounds))
                    break;
            }
            buildConditionList();
        }

        private List<IndexCondition> conditionList;

        void buildConditionList() {
            final int cnt = conditions.size();
            conditionList = Lists.newArrayListWithExpectedSize(cnt);
            for (IndexCondition condition : conditions) {
                // advanceBounds and matchesRemainingConditions use only these bound conditions
                // from conditionList, never the entries of conditions itself.
                conditionList.add(condition.bindResult(context));
            }
        }

        @Override
        XQueryValue nextNode() {
            for (;;) {
                // The nodes of the current key are drained first; only when they run out does the
                // iterator move to the next key or the next bounds, and it returns null once no
                // bounds remain.
                if (nodeIterator != null && nodeIterator.hasNext()) {
                    return nodeIterator.next();
                }
                //Move to the next matching index key
                if (!advanceIndex())
                    return null;
            }
        }

        boolean advanceIndex() {
            for (;;) {
                //check the remaining keys of the current cursor
                if (indexCursor != null && indexCursor.hasNext()) {
                    Object key = indexCursor.next();
                    // Conditions past matchedConditions are checked here; a rejected key is
                    // skipped without reading its nodes.
                    if (matchesRemainingConditions(key)) {
                        // Each accepted key is reported to the context before any of its nodes is
                        // returned.
                        if (collectKeys)
                            context.notifyListener(key);
                        final NodeCursor nodes = indexCursor.getFirstNode();
                        // Wraps the key's node cursor as an Iterator, so nodes are read only as
                        // nextNode asks for them.
                        nodeIterator = new Iterator<XQueryValue>() {
                            @Override
                            public boolean hasNext() {
                                return nodes.hasNext();
                            }

                            public XQueryValue nextOperation() {
                                return nodes.next();
                            }

                            @Override
                            public void remove() {
                                throw new UnsupportedOperationException();
                            }

                            @Override
                            public XQueryValue next() {
                                return nextOperation();
                            }
                        };
                        return true;
                    }
                    continue;
                }
                //here we should advance to the next legal bounds
                if (!advanceBounds())
                    return false;
                //report on index lookup
                logIndexLookup();
                // A null or exhausted cursor leads here, so one log entry and one index-use record
                // are written per opened cursor.
                indexCursor = bounds.nextLookup();
            }
        }

        /**
         * Update the bounds, either advancing the current, or creating the next
         * set of bounds.
         *
         * @return false if no more bounds are created
         */
        boolean advanceBounds() {
            int i;
            if (!firstPass) {
                boolean canMatch = false;
                do {
                    // Searches from the last bound condition backwards for one with values left
                    // and applies its next value. Example: two bound conditions with values {a, b}
                    // and {x, y} produce the lookups (a,x), (a,y), (b,x) and (b,y).
                    for (i = matchedConditions - 1; i >= 0; i--) {
                        IndexCondition condition = conditionList.get(i);
                        if (condition.hasMoreValues()) {
                            canMatch = condition.applyToLookup(bounds);
                            break;
                        }
                    }
                    // No bound condition has values left, so the iteration is over; a value that
                    // applyToLookup rejects has still been consumed, so the search above repeats
                    // until a value applies or none remain.
                    if (i < 0)
                        return false;
                } while (!canMatch);
            } else {
                firstPass = false;
                i = -1;
            }
            // restart the conditions after the advanced one
            i++;
            // Each condition after the advanced one restarts from its first value in scan order
            // and skips values until one applies; if any has none, the iteration ends even though
            // earlier conditions may still have values. On the first pass i is 0 here, so every
            // bound condition restarts.
            while (i < matchedConditions) {
                IndexCondition condition = conditionList.get(i);
                condition.resetIterator(ascending);
                for (boolean canMatch = false; !canMatch; canMatch = condition.applyToLookup(bounds)) {
                    if (!condition.hasMoreValues()) {
                        return false;
                    }
                }
                i++;
            }
            return true;
        }

        protected void logIndexLookup() {
            List<Object> startValues = bounds.startValues;
            List<Object> endValues = bounds.endValues;
            PathExpr2 expr = context.getPathExpr();
            PrintWriter indexDebugOut = expr.getSettings().getDebugWriter(context.getQueryContext(), Settings.Type.INDEX_DEBUG);
            // Index use is recorded for every lookup, whether debug output is on or not.
            context.getQueryContext().getSession().getServer().getQueryMonitor().recordIndexUsed(context.getQueryContext().getSession().getContext(), index.getName());

            if (indexDebugOut != null) {
                // A one-element list is unwrapped so the message shows the bare value.
                Object start = startValues != null && startValues.size() == 1 ? startValues.get(0) : startValues;
                Object end = endValues != null && endValues.size() == 1 ? endValues.get(0) : endValues;

                // With at least as many bound conditions as index keys and one side not a list,
                // the message prints a single value or range; for example, start 5 and end 9 with
                // start exclusive print (5,9]. Otherwise both key lists print as a scan.
                if (matchedConditions >= numIndexKeys && (!(start instanceof List) || !(end instanceof List))) {
                    indexDebugOut.println(context.getExprInfo() + "Looking up \""
                            + rangeToString(start, end, bounds.startExclusive, bounds.endExclusive)
                            + "\" in index \"" + index.getName() + "\""
                            + (index.isVersioned() ? " with date restriction: "
                            + index.getDateRestriction() : ""));
                } else {
                    StringBuilder startSB = new StringBuilder();
                    StringBuilder endSB = new StringBuilder();
                    appendRangeBounds(startValues, endValues, startSB, endSB, bounds.startExclusive, bounds.endExclusive);
                    indexDebugOut.println(context.getExprInfo() + "Scanning from \""
                            + startSB.toString() + "\" to \"" + endSB.toString() + "\" "
                            + (ascending ? "ascending" : "descending") + " in index \""
                            + index.getName() + "\""
                            + (index.isVersioned() ? " with date restriction: "
                            + index.getDateRestriction() : ""));
                }
            }

        }

        void logThesaurusTerms(Query query) {
            PathExpr2 expr = context.getPathExpr();
            PrintWriter indexDebugOut = expr.getSettings().getDebugWriter(context.getQueryContext(), Settings.Type.INDEX_DEBUG);

            if (indexDebugOut != null) {
                // A HashSet drops duplicate tokens and gives no fixed order; tokens a and b print
                // as: using thesaurus and terms ["a", "b"]. Nothing is printed without a debug
                // writer.
                Set<java.lang.String> terms = new HashSet<java.lang.String>();
                query.collectTokens(terms);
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

        private boolean matchesRemainingConditions(Object key) {
            // The loop starts at matchedConditions, so conditions that shaped the bounds are not
            // checked again; when no conditions remain, every key is accepted.
            for (int i = matchedConditions; i < conditionList.size(); i++) {
                IndexCondition condition = conditionList.get(i);
                if (!condition.apply(key))
                    return false;
            }
            return true;
        }
    }

    @Override
    Element buildElement(Document document, Element parent) {
        Element element = document.createElement("inodeindexlookup");
        parent.appendChild(element);
        Element indexElement = document.createElement("index");
        element.appendChild(indexElement);
        element.setAttribute("numconditions", Integer.toString(conditions.size()));
        indexElement.setAttribute("name", index.getName());
        indexElement.setAttribute("ordering", index.getOrderingName());
        indexElement.setTextContent(index.toString());
        String userDescription = index.getDescription();
        if (userDescription != null) {
            Element userDescriptionElement = document.createElement("userdescription");
            indexElement.appendChild(userDescriptionElement);
            userDescriptionElement.setTextContent(userDescription);
        }
        for (IndexCondition condition : conditions) {
            // Each condition builds its element with the index element passed in, but the result
            // is appended to the lookup element.
            element.appendChild(condition.appendElement(document, indexElement));
        }
        return element;
    }

    @Override
    boolean matchesCompletePath() {
        // True only for a lookup built as matching the complete path.
        return matchesCompletePath;
    }

    @Override
    void enableKeyCollection() {
        this.collectKeys = true;
    }

    /**
     * Cursor over exactly one key, used for exact lookups: hasNext stays true until next has
     * returned the key once, and the key's nodes are fetched as soon as the cursor is built.
     */
    private static final class IndexKeyIterator implements IndexKeyCursor {

        private final Object key;
        private final NodeCursor nodes;
        private boolean used;

        private IndexKeyIterator(Object key, MinetraIndex index) {
            // A composite key arrives as the bounds' startValues list, which later setStartKey
            // calls overwrite in place; copying it keeps this cursor's key fixed.
            if (key instanceof List) key = Lists.newArrayList((List<?>) key);
            this.key = key;
            this.nodes = index.nodesFor(key);
        }

        @Override
        public NodeCursor getFirstNode() {
            return nodes;
        }

        @Override
        public NodeCursor getNodeAt(int lockType) {
            // Access by lock type is unsupported, so getNodes(int) throws as well.
            throw new UnsupportedOperationException();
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
            if (used)
                throw new NoSuchElementException();
            used = true;
            return key;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MinetraNodeIteratorIf getNodes(int lockType) {
            return (MinetraNodeIteratorIf) getNodeAt(lockType);
        }

        @Override
        public MinetraNodeIteratorIf getNodes() {
            return (MinetraNodeIteratorIf) getFirstNode();
        }
    }

    private static void appendRange(StringBuilder buf, Object start, Object end, boolean startExcl, boolean endExcl) {
        // A missing end, or the same object on both sides, prints one value, and a missing start
        // prints the end alone. Otherwise the range prints with ( or ) on an exclusive side and [
        // or ] on an inclusive one. The test is object identity, not equals.
        if (end == null || end == start)
            buf.append(start);
        else if (start == null)
            buf.append(end);
        else {
            buf.append(startExcl ? '(' : '[');
            buf.append(start);
            buf.append(',');
            buf.append(end);
            buf.append(endExcl ? ')' : ']');
        }
    }

    private static String rangeToString(Object start, Object end, boolean startExcl, boolean endExcl) {
        StringBuilder buf = new StringBuilder();
        if (!(start instanceof List) && !(end instanceof List)) {
            appendRange(buf, start, end, startExcl, endExcl);
        } else {
            List startList = (List) start;
            List endList = (List) end;
            final int startSize = startList == null ? 0 : startList.size();
            final int endSize = endList == null ? 0 : endList.size();
            // The shorter list is padded with null, so each position past its end prints only the
            // other side's value.
            int maxSize = Math.max(startSize, endSize);
            buf.append('[');
            Object startObject, endObject;
            for (int i = 0; i < maxSize; i++) {
                if (i != 0)
                    buf.append(", ");
                startObject = startList != null && i < startSize ? startList.get(i) : null;
                endObject = endList != null && i < endSize ? endList.get(i) : null;
                appendRange(buf, startObject, endObject, startExcl, endExcl);
            }
            buf.append(']');
        }
        return buf.toString();
    }

    /**
     * Builds two parallel strings, one per side; endValues must be at least as long as
     * startValues. Positions that are null or equal print as they are; differing ones get ( before
     * the start or ) after the end when exclusive, and no mark when inclusive. Example: start [1,
     * a], end [1, z] with start exclusive give [1, (a] and [1, z].
     */
    private static void appendRangeBounds(List<?> startValues, List<?> endValues, StringBuilder startSB, StringBuilder endSB, boolean startExcl, boolean endExcl) {
        startSB.append("[");
        endSB.append("[");

        Object start, end;
        for (int ctr = 0; ctr < startValues.size(); ctr++) {
            if (ctr > 0) {
                startSB.append(", ");
                endSB.append(", ");
            }
            start = startValues.get(ctr);
            end = endValues.get(ctr);

            if (start == null || end == null || start.equals(end)) {
                startSB.append(start);
                endSB.append(end);
            } else {
                if (startExcl)
                    startSB.append("(");
                startSB.append(start);
                endSB.append(end);
                if (endExcl)
                    endSB.append(")");
            }
        }
        startSB.append("]");
        endSB.append("]");
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        super.visitAttributes(visitor);
        // Adds the scan direction and the condition count after the base class's index attributes.
        visitor.setAttribute("ascending", ascending);
        visitor.setAttribute("conditions", conditions.size());
    }

}
