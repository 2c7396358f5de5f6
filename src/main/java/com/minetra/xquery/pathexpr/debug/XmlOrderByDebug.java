/*
 * Records, for one IndexKeyList, how its lookup steps line up with the order by clauses, and
 * renders that as XML. Steps accumulate in call order through addLookupStep and
 * addOrderedLookupStep, and the order spec set is kept by reference. The summary fields hold
 * whatever the most recent setFullSummary or setSummary stored. toElement reads all of this at the
 * moment it is called, and finish does nothing, so rendering does not depend on finish having run.
 * The output is an orderbyanalysis element with one lookupstep child per record, followed by a
 * single summary child.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.IndexKeyList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Recorder of IndexKeyList analysis on an order by.
 */
public class XmlOrderByDebug implements OrderByDebug {

    /**
     * The analysed IndexKeyList.
     */
    private final IndexKeyList indexKeyList;

    /**
     * The order spec indexes matched by lookup steps.
     */
    private Set<Integer> orderSpecIndexes;

    /**
     * List of the individual lookup steps.
     */
    private final List<LookupStepRecord> lookupSteps = new ArrayList<LookupStepRecord>();

    /*
     * Summary data.
     */
    private int orderStepsSatisfied;

    /**
     * Written by both summary setters, so a later call of either replaces the earlier value.
     */
    private int orderByScoreSatisfiedIndex;

    /**
     * Only setFullSummary writes orderByAscending, satisfiedOrderingComponents and
     * orderingDirectionSet. If only setSummary ran, these stay false or 0.
     */
    private boolean orderByAscending;

    private int satisfiedOrderingComponents;

    private boolean orderingDirectionSet;

    private int numUnsupportedClauses;

    private String unsupportedReason;

    /**
     * toElement reads the index name through this key list, so it must not be null by then.
     */
    public XmlOrderByDebug(IndexKeyList indexKeyList) {
        this.indexKeyList = indexKeyList;
    }

    /**
     * Stores the caller's set itself, so later changes to that set appear in toElement. A null set
     * makes toElement omit the two set attributes.
     */
    public void setOrderSpecIndexes(Set<Integer> orderSpecIndexesParam) {
        this.orderSpecIndexes = orderSpecIndexesParam;
    }

    public void finish() {
        // Empty implementation.
    }

    public void addOrderedLookupStep(String lookupStep, int orderSpecIndex, int stepCtr, boolean equalNonsequence,
            int satisfiedOrderingComponentsParam, int nextOrderingIndex, boolean orderingDirectionSetParam,
            boolean ascendingOrderOptimization, boolean collationParam, boolean emptyGreatestParam,
            int lclOrderStepsSatisfied, int lclOrderByScoreSatisfiedIndex) {
        // Ordered steps keep the extra direction, sibling and local order-by values, which
        // toElement writes only for this record type.
        lookupSteps.add(new OrderedLookupStepRecord(lookupStep, orderSpecIndex, stepCtr, equalNonsequence,
                satisfiedOrderingComponentsParam, nextOrderingIndex, orderingDirectionSetParam,
                ascendingOrderOptimization, collationParam, emptyGreatestParam, lclOrderStepsSatisfied,
                lclOrderByScoreSatisfiedIndex));
    }

    public void addLookupStep(String lookupStep, int orderSpecIndex, int stepCtr, int satisfiedOrderingComponentsParam,
            int nextOrderingIndex, boolean ascendingOrderOptimization, boolean collationParam,
            boolean emptyGreatestParam) {
        // Builds a plain LookupStepRecord, so toElement writes only the shared attributes for this
        // step and none of the ordered-only ones.
        lookupSteps.add(new LookupStepRecord(lookupStep, orderSpecIndex, stepCtr, satisfiedOrderingComponentsParam,
                nextOrderingIndex, collationParam, emptyGreatestParam));
    }

    public void setFullSummary(int orderStepsSatisfiedParam, int orderByScoreSatisfiedIndexParam,
            boolean orderByAscendingParam, int numUnsupportedClausesParam, String unsupportedReasonParam,
            int satisfiedOrderingComponentsParam, boolean orderingDirectionSetParam) {
        this.orderStepsSatisfied = orderStepsSatisfiedParam;
        this.orderByScoreSatisfiedIndex = orderByScoreSatisfiedIndexParam;
        this.orderByAscending = orderByAscendingParam;
        this.satisfiedOrderingComponents = satisfiedOrderingComponentsParam;
        this.orderingDirectionSet = orderingDirectionSetParam;
        this.numUnsupportedClauses = numUnsupportedClausesParam;
        this.unsupportedReason = unsupportedReasonParam;
    }

    /**
     * Overwrites only four of the seven summary fields; the other three keep their earlier values.
     */
    public void setSummary(int orderStepsSatisfiedParam, int orderByScoreSatisfiedIndexParam,
            int numUnsupportedClausesParam, String unsupportedReasonParam) {
        this.orderStepsSatisfied = orderStepsSatisfiedParam;
        this.orderByScoreSatisfiedIndex = orderByScoreSatisfiedIndexParam;
        this.numUnsupportedClauses = numUnsupportedClausesParam;
        this.unsupportedReason = unsupportedReasonParam;
    }

    public Element toElement(Document document) {
        Element topElement = document.createElement("orderbyanalysis");
        Element currentElement = topElement;
        currentElement.setAttribute("indexname", indexKeyList.getMatch().getIndex().getName());

        // With no order spec set and no steps, the element carries only indexname and an
        // explanatory text, and has no summary child. If either the set or a step is present, the
        // full rendering below runs.
        if (orderSpecIndexes == null && lookupSteps.size() == 0) {
            currentElement.setTextContent("Skipping order by analysis because no lookup step matches order by");
            return topElement;
        }

        if (orderSpecIndexes != null) {
            // For a set holding 0 and 2, this writes numorderinglookupsteps as 2 and
            // orderspecindexes as the set's toString, for example [0, 2]. The order of the numbers
            // follows the set's iteration order.
            currentElement.setAttribute("numorderinglookupsteps", Integer.toString(orderSpecIndexes.size()));
            currentElement.setAttribute("orderspecindexes", orderSpecIndexes.toString());
        }

        for (LookupStepRecord ols : lookupSteps) {
            Element newElement;
            newElement = document.createElement("lookupstep");
            currentElement.appendChild(newElement);
            // currentElement steps into the new child and moves back to its parent at the end of
            // each pass, so every lookupstep lands as a direct child of orderbyanalysis in
            // recording order.
            currentElement = newElement;
            currentElement.setTextContent(ols.getLookupStep());
            currentElement.setAttribute("orderspecindex", Integer.toString(ols.getOrderSpecIndex()));
            currentElement.setAttribute("stepctr", Integer.toString(ols.getStepCtr()));
            currentElement.setAttribute("satisfiedorderingcomponents",
                    Integer.toString(ols.getSatisfiedOrderingComponents()));
            currentElement.setAttribute("nextorderingindex", Integer.toString(ols.getNextOrderingIndex()));
            currentElement.setAttribute("collation", Boolean.toString(ols.isCollation()));
            currentElement.setAttribute("emptygreatest", Boolean.toString(ols.isEmptyGreatest()));
            // The runtime type shows which add method created the record; only ordered steps get
            // the five extra attributes.
            if (ols instanceof OrderedLookupStepRecord) {
                OrderedLookupStepRecord eols = (OrderedLookupStepRecord) ols;
                currentElement.setAttribute("orderingdirectionset", Boolean.toString(eols.isOrderingDirectionSet()));
                currentElement.setAttribute("equalnonsequence", Boolean.toString(eols.isEqualNonsequence()));
                currentElement.setAttribute("ascendingorderoptimization",
                        Boolean.toString(eols.isAscendingOrderOptimization()));
                // These two values are read from the fields directly because the subclass has no
                // getters for them, and the enclosing class may read a nested class's private
                // fields.
                currentElement.setAttribute("lclorderstepssatisfied", Integer.toString(eols.lclOrderStepsSatisfied));
                currentElement.setAttribute("lclorderstepssatisfiedindex",
                        Integer.toString(eols.lclOrderByScoreSatisfiedIndex));
            }

            currentElement = (Element) currentElement.getParentNode();
        }

        Element newElement;
        // After the loop, currentElement is topElement again, so summary becomes the last child.
        // It is written even if no summary setter ran, in which case its numbers are 0 and its
        // booleans false.
        newElement = document.createElement("summary");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        currentElement.setAttribute("orderstepssatisfied", Integer.toString(orderStepsSatisfied));
        currentElement.setAttribute("orderstepssatisfiedindex", Integer.toString(orderByScoreSatisfiedIndex));
        currentElement.setAttribute("orderbyascending", Boolean.toString(orderByAscending));
        currentElement.setAttribute("rejectedordersteps", Integer.toString(numUnsupportedClauses));
        currentElement.setAttribute("rejectedreason", unsupportedReason);
        currentElement.setAttribute("satisfiedorderingcomponents",
                Integer.toString(satisfiedOrderingComponents));
        currentElement.setAttribute("orderingdirectionset", Boolean
                .toString(orderingDirectionSet));
        currentElement.getParentNode();

        return topElement;
    }

    /**
     * Immutable record of one lookup step as passed to an add method; toElement reads it through
     * these package-private getters.
     */
    private static class LookupStepRecord {
        /**
         * The lookup path.
         */
        private final String lookupStep;

        /**
         * The order spec index.
         */
        private final int orderSpecIndex;

        /**
         * The step counter.
         */
        private final int stepCtr;

        /**
         * The satisfied OrderingComponents in the lookup.
         */
        private final int satisfiedOrderingComponents;

        /**
         * The earliest OrderingComponent index not satisfied in the lookup.
         */
        private final int nextOrderingIndex;

        /**
         * Whether the collation applies to the orderspec.
         */

        private final boolean collation;

        /**
         * Whether the empty value is the greatest or least element.
         */
        private final boolean emptyGreatest;

        LookupStepRecord(String lookupStep, int orderSpecIndex, int stepCtr, int satisfiedOrderingComponents,
                int nextOrderingIndex, boolean collation, boolean emptyGreatest) {
            super();
            this.lookupStep = lookupStep;
            this.orderSpecIndex = orderSpecIndex;
            this.stepCtr = stepCtr;
            this.satisfiedOrderingComponents = satisfiedOrderingComponents;
            this.nextOrderingIndex = nextOrderingIndex;
            this.collation = collation;
            this.emptyGreatest = emptyGreatest;
        }

        String getLookupStep() {
            return lookupStep;
        }

        int getOrderSpecIndex() {
            return orderSpecIndex;
        }

        int getStepCtr() {
            return stepCtr;
        }

        int getSatisfiedOrderingComponents() {
            return satisfiedOrderingComponents;
        }

        int getNextOrderingIndex() {
            return nextOrderingIndex;
        }

        boolean isCollation() {
            return collation;
        }

        boolean isEmptyGreatest() {
            return emptyGreatest;
        }
    }

    /**
     * Record of an ordered lookup step.
     */
    private static class OrderedLookupStepRecord extends LookupStepRecord {
        /**
         * Whether there are equal siblings and index tests are nonsequence.
         */
        private final boolean equalNonsequence;

        /**
         * Whether the ordering direction for the orderspecindex is set.
         */
        private final boolean orderingDirectionSet;

        /**
         * Whether the ordering direction is ascending.
         */
        private final boolean ascendingOrderOptimization;

        /**
         * The number of satisfied order by components.
         */
        private final int lclOrderStepsSatisfied;

        /**
         * The smallest order by index not satisfied.
         */
        private final int lclOrderByScoreSatisfiedIndex;

        /**
         * Passes the seven shared values to the base constructor and keeps the five ordered-only
         * values itself, so the base getters work the same for both record types.
         */
        OrderedLookupStepRecord(String lookupStep, int orderSpecIndex, int stepCtr, boolean equalNonsequence,
                int satisfiedOrderingComponents, int nextOrderingIndex, boolean orderingDirectionSet,
                boolean ascendingOrderOptimization, boolean collation, boolean emptyGreatest, int lclOrderStepsSatisfied,
                int lclOrderByScoreSatisfiedIndex) {
            super(lookupStep, orderSpecIndex, stepCtr, satisfiedOrderingComponents, nextOrderingIndex, collation,
                    emptyGreatest);
            this.equalNonsequence = equalNonsequence;
            this.orderingDirectionSet = orderingDirectionSet;
            this.ascendingOrderOptimization = ascendingOrderOptimization;
            this.lclOrderStepsSatisfied = lclOrderStepsSatisfied;
            this.lclOrderByScoreSatisfiedIndex = lclOrderByScoreSatisfiedIndex;
        }

        boolean isEqualNonsequence() {
            return equalNonsequence;
        }

        boolean isOrderingDirectionSet() {
            return orderingDirectionSet;
        }

        boolean isAscendingOrderOptimization() {
            return ascendingOrderOptimization;
        }

    }
}
