/*
 * Provides a do-nothing IndexPlanDebug2 whose print and setter methods discard their arguments.
 * Its createIndexDebug returns one shared listener that also records nothing. Neither class keeps
 * fields beyond its static INSTANCE, so the same objects serve every call.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.IndexListView;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.PathStepNode;
import com.minetra.xquery.pathexpr.ValueComparisonStep;

import org.w3c.dom.Element;

/**
 * Query plan tracer that does nothing.
 */
public class NoOpQueryPlanTrace implements IndexPlanDebug2 {
    public static final NoOpQueryPlanTrace INSTANCE = new NoOpQueryPlanTrace();

    private static class NoOpIndexTrace implements IndexDebugListener {
        private static final NoOpIndexTrace INSTANCE = new NoOpIndexTrace();

        public void reportGetAllTextUnsupported() {

        }

        public void reportAttributesFlagMismatch(int ftiIncludeAttributes) {

        }

        public void reportValueTypeMismatch(short base, int actual) {

        }

        public void reportNonEqualityComparison(ValueComparisonStep comparison) {

        }

        public void reportTimesOptionComparison(ValueComparisonStep comparison) {

        }

        public void reportStartsWithUnsupported() {

        }

        /**
         * Returns null instead of an element; flush below likewise has nothing to write.
         */
        public Element toElement(DomDocument doc) {
            return null;
        }

        public void flush() {
        }

    }

    public void printCreatingPlan(DomLibraryChild node, IndexListView indexList) {

    }

    public void printUsingPlan(AbstractPathStep initialIndexPlan, AbstractPathStep optimizedIndexPlan,
            PathStepNode walkRoot) {

    }

    public void printNoPlan(XQueryValue top, boolean topLevel) {

    }

    public void setFtiIncludeAttributesNeeded(int ftiIncludeAttributesNeeded) {

    }

    /**
     * Ignores the index and the usable flag, so every call yields the same shared listener.
     */
    public IndexDebugListener createIndexDebug(MinetraIndex index, boolean usable) {
        return NoOpIndexTrace.INSTANCE;
    }

}
