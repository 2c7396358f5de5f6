/*
 * Records the order-by analysis of one IndexKeyList and renders it as an "orderbyanalysis" XML
 * element. The analysis can pass the order-spec indexes, one entry per lookup step through either
 * addDebugForNextLookupStep overload, and a summary through either addDebugForSummary overload.
 * emitXMLFragment then reads everything recorded. The detailed step overload stores an
 * ExplicitOrderingLookupStep, which adds five attributes to its output element. The short summary
 * overload leaves three of the summary fields at whatever they held before, which is false or 0 if
 * nothing was set.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.IndexKeyList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Debug output for the order by analysis
 */
public class OrderByDebugImpl
    implements OrderByDebug
{
    // Repeated input, for debugging
    private final IndexKeyList ikl;
    /**
     * Stays null until addDebugForOrderingLookupSteps runs. A null set together with no recorded
     * steps makes emitXMLFragment print only the skip message.
     */
    private Set<Integer> orderSpecIndexes;
    /**
     * Filled in call order by both addDebugForNextLookupStep overloads and emitted in that same
     * order.
     */
    private final List<OrderingLookupStep> orderingLookupSteps = new ArrayList<OrderingLookupStep>();

    // Additionally calculated stuff
    private int orderStepsSatisfied;
    /**
     * This field and the next three are set only by the full addDebugForSummary. The short
     * overload leaves them untouched.
     */
    private int orderByScoreSatisfiedIndex;
    private boolean orderByAscending;
    private int satisfiedOrderingComponents;
    private boolean orderingDirectionSet;

    // Unsupported order...
    private int numUnsupportedClauses;
    /**
     * Remains null if no summary was recorded, and is written as the rejectedreason attribute.
     */
    private String unsupportedReason;

    /**
     * @param ikl                       The analyzed IndexKeyList
     */
    public OrderByDebugImpl(IndexKeyList ikl)
    {
        // emitXMLFragment reads ikl.getMatch().getIndex().getName(), so that chain must resolve to
        // non-null objects by emit time.
        this.ikl = ikl;
    }

    public void addDebugForOrderingLookupSteps(Set<Integer> orderSpecIndexes)
    {
        // The set reference itself is stored, so later changes the caller makes to it appear in
        // the size and list emitted.
        this.orderSpecIndexes = orderSpecIndexes;
    }

    /**
     * Records nothing. The skip text in emitXMLFragment depends only on orderSpecIndexes being
     * null and no steps having been added.
     */
    public void addDebugForSkippingOrderByAnalysis()
    {
    }

    public void addDebugForNextLookupStep(String lookupStep,
                                          int orderSpecIndex,
                                          int stepCtr,
                                          boolean equalNonsequence,
                                          int satisfiedOrderingComponents,
                                          int nextOrderingIndex,
                                          boolean orderingDirectionSet,
                                          boolean ascendingOrderOptimization,
                                          boolean collation,
                                          boolean emptyGreatest,
                                          int lclOrderStepsSatisfied,
                                          int lclOrderByScoreSatisfiedIndex)
    {
        // Arguments are passed positionally in the ExplicitOrderingLookupStep constructor's order,
        // which interleaves the extra flags with the base fields. Reordering either side silently
        // swaps values.
        orderingLookupSteps.add(
            new ExplicitOrderingLookupStep(lookupStep,
                                           orderSpecIndex,
                                           stepCtr,
                                           equalNonsequence,
                                           satisfiedOrderingComponents,
                                           nextOrderingIndex,
                                           orderingDirectionSet,
                                           ascendingOrderOptimization,
                                           collation,
                                           emptyGreatest,
                                           lclOrderStepsSatisfied,
                                           lclOrderByScoreSatisfiedIndex));

    }

    public void addDebugForNextLookupStep(String lookupStep,
                                          int orderSpecIndex,
                                          int stepCtr,
                                          int satisfiedOrderingComponents,
                                          int nextOrderingIndex,
                                          boolean ascendingOrderOptimization,
                                          boolean collation,
                                          boolean emptyGreatest)
    {
        // Stores a plain OrderingLookupStep, so this step's element gets only the seven base
        // attributes and no explicit-step attributes.
        orderingLookupSteps.add(
            new OrderingLookupStep(lookupStep,
                                   orderSpecIndex,
                                   stepCtr,
                                   satisfiedOrderingComponents,
                                   nextOrderingIndex,
                                   collation,
                                   emptyGreatest));
    }

    /**
     * Overwrites all seven summary fields. A later call to either overload replaces what an
     * earlier one set.
     */
    public void addDebugForSummary(int orderStepsSatisfied,
                                   int orderByScoreSatisfiedIndex,
                                   boolean orderByAscending,
                                   int numUnsupportedClauses,
                                   String unsupportedReason,
                                   int satisfiedOrderingComponents,
                                   boolean orderingDirectionSet)
    {
        this.orderStepsSatisfied         = orderStepsSatisfied;
        this.orderByScoreSatisfiedIndex  = orderByScoreSatisfiedIndex;
        this.orderByAscending            = orderByAscending;
        this.satisfiedOrderingComponents = satisfiedOrderingComponents;
        this.orderingDirectionSet        = orderingDirectionSet;
        this.numUnsupportedClauses       = numUnsupportedClauses;
        this.unsupportedReason           = unsupportedReason;
    }
    
    /**
     * Sets only four fields. orderByAscending, satisfiedOrderingComponents and
     * orderingDirectionSet keep their previous values in the emitted summary.
     */
    public void addDebugForSummary(int orderStepsSatisfied,
            int orderByScoreSatisfiedIndex,
            int numUnsupportedClauses,
            String unsupportedReason)
    {
        this.orderStepsSatisfied         = orderStepsSatisfied;
        this.orderByScoreSatisfiedIndex  = orderByScoreSatisfiedIndex;
        this.numUnsupportedClauses       = numUnsupportedClauses;
        this.unsupportedReason           = unsupportedReason;
    }

    
    public Element emitXMLFragment(Document document)
    {
        Element topElement = document.createElement("orderbyanalysis");
        Element currentElement = topElement;

        // The index name is set before the skip check, so even the skipped output names the index.
        currentElement.setAttribute("indexname", ikl.getMatch().getIndex().getName());
        // Analysis counts as skipped only when both inputs are absent. A non-null but empty set,
        // or any recorded step, leads to the full output.
        if ((orderSpecIndexes == null) && (orderingLookupSteps.size() == 0))
        {
            currentElement.setTextContent("Skipping order by analysis because no lookup step matches order by");

            return topElement;
        }

        if (orderSpecIndexes != null)
        {
            // The count is the set size. For example, a set holding 0 and 2 gives "2".
            currentElement.setAttribute("numorderinglookupsteps", Integer.toString(orderSpecIndexes.size()));
            currentElement.setAttribute("orderspecindexes", orderSpecIndexes.toString());
        }

        Element newElement;
        // Each step moves currentElement down into a new "lookupstep" and then back to its parent,
        // so all steps end up as siblings directly under topElement.
        for (OrderingLookupStep ols: orderingLookupSteps)
        {
            newElement = document.createElement("lookupstep");
            currentElement.appendChild(newElement);
            currentElement = newElement;

            currentElement.setTextContent(ols.getLookupStep());
            currentElement.setAttribute("orderspecindex", Integer.toString(ols.getOrderSpecIndex()));
            currentElement.setAttribute("stepctr", Integer.toString(ols.getStepCtr()));
            currentElement.setAttribute("satisfiedorderingcomponents", Integer.toString(ols.getSatisfiedOrderingComponents()));
            currentElement.setAttribute("nextorderingindex", Integer.toString(ols.getNextOrderingIndex()));
            currentElement.setAttribute("collation", Boolean.toString(ols.isCollation()));
            currentElement.setAttribute("emptygreatest", Boolean.toString(ols.isEmptyGreatest()));
            // Only detailed-overload steps are ExplicitOrderingLookupStep, so only those get the
            // five extra attributes.
            if (ols instanceof ExplicitOrderingLookupStep)
            {
                ExplicitOrderingLookupStep   eols = (ExplicitOrderingLookupStep)ols;
                currentElement.setAttribute("orderingdirectionset", Boolean.toString(eols.isOrderingDirectionSet()));
                currentElement.setAttribute("equalnonsequence", Boolean.toString(eols.isEqualNonsequence()));
                currentElement.setAttribute("ascendingorderoptimization", Boolean.toString(eols.isAscendingOrderOptimization()));
                // These private fields of the nested class are read directly, which is allowed
                // because both classes share this outer class.
                currentElement.setAttribute("lclorderstepssatisfied", Integer.toString(eols.lclOrderStepsSatisfied));
                // The attribute named lclorderstepssatisfiedindex carries
                // lclOrderByScoreSatisfiedIndex.
                currentElement.setAttribute("lclorderstepssatisfiedindex", Integer.toString(eols.lclOrderByScoreSatisfiedIndex));
            }
            currentElement = (Element)currentElement.getParentNode();
        }

        // The summary is always added after the steps, even without any addDebugForSummary call.
        // In that case it shows zeros, false and a null reason.
        newElement = document.createElement("summary");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        currentElement.setAttribute("orderstepssatisfied", Integer.toString(this.orderStepsSatisfied));
        // orderstepssatisfiedindex holds orderByScoreSatisfiedIndex, and rejectedordersteps below
        // holds numUnsupportedClauses.
        currentElement.setAttribute("orderstepssatisfiedindex", Integer.toString(this.orderByScoreSatisfiedIndex));
        currentElement.setAttribute("orderbyascending", Boolean.toString(this.orderByAscending));
        currentElement.setAttribute("rejectedordersteps", Integer.toString(this.numUnsupportedClauses));
        currentElement.setAttribute("rejectedreason", this.unsupportedReason);
        currentElement.setAttribute("satisfiedorderingcomponents", Integer.toString(this.satisfiedOrderingComponents));
        currentElement.setAttribute("orderingdirectionset", Boolean.toString(this.orderingDirectionSet));
        currentElement = (Element)currentElement.getParentNode();

        return topElement;
    }

    /**
     * Immutable record of one lookup step from the short overload. It is also the base that the
     * explicit variant extends.
     */
    private static class OrderingLookupStep
    {
        private final String  lookupStep;
        private final int     orderSpecIndex;
        private final int     stepCtr;
        private final int     satisfiedOrderingComponents;
        private final int     nextOrderingIndex;
        private final boolean collation;
        private final boolean emptyGreatest;

        OrderingLookupStep(String  lookupStep,
                           int     orderSpecIndex,
                           int     stepCtr,
                           int     satisfiedOrderingComponents,
                           int     nextOrderingIndex,
                           boolean collation,
                           boolean emptyGreatest)
        {
            this.lookupStep                 = lookupStep;
            this.orderSpecIndex             = orderSpecIndex;
            this.stepCtr                    = stepCtr;
            this.satisfiedOrderingComponents= satisfiedOrderingComponents;
            this.nextOrderingIndex          = nextOrderingIndex;
            this.collation                  = collation;
            this.emptyGreatest              = emptyGreatest;
       }

        String getLookupStep()
        {
            return lookupStep;
        }

        int getOrderSpecIndex()
        {
            return orderSpecIndex;
        }

        int getStepCtr()
        {
            return stepCtr;
        }

        int getSatisfiedOrderingComponents()
        {
            return satisfiedOrderingComponents;
        }

        int getNextOrderingIndex()
        {
            return nextOrderingIndex;
        }

        boolean isCollation()
        {
            return collation;
        }

        boolean isEmptyGreatest()
        {
            return emptyGreatest;
        }
    }
    
    /**
     * Adds the five values that only the detailed addDebugForNextLookupStep supplies.
     */
    private static class ExplicitOrderingLookupStep
        extends OrderingLookupStep
    {
        private final boolean equalNonsequence;
        private final boolean orderingDirectionSet;
        private final boolean ascendingOrderOptimization;
        private final int     lclOrderStepsSatisfied;
        private final int     lclOrderByScoreSatisfiedIndex;

        /**
         * Parameter order differs from the base constructor because the extra flags sit between
         * the base values. Callers must follow this exact order.
         */
        ExplicitOrderingLookupStep(String  lookupStep,
                                   int     orderSpecIndex,
                                   int     stepCtr,
                                   boolean equalNonsequence,
                                   int     satisfiedOrderingComponents,
                                   int     nextOrderingIndex,
                                   boolean orderingDirectionSet,
                                   boolean ascendingOrderOptimization,
                                   boolean collation,
                                   boolean emptyGreatest,
                                   int     lclOrderStepsSatisfied,
                                   int     lclOrderByScoreSatisfiedIndex)
        {
            super(lookupStep, orderSpecIndex, stepCtr, satisfiedOrderingComponents, nextOrderingIndex,
                  collation, emptyGreatest);
            
            this.equalNonsequence              = equalNonsequence;
            this.orderingDirectionSet          = orderingDirectionSet;
            this.ascendingOrderOptimization    = ascendingOrderOptimization;
            this.lclOrderStepsSatisfied        = lclOrderStepsSatisfied;
            this.lclOrderByScoreSatisfiedIndex = lclOrderByScoreSatisfiedIndex;
        }

        boolean isEqualNonsequence()
        {
            return equalNonsequence;
        }

        boolean isOrderingDirectionSet()
        {
            return orderingDirectionSet;
        }

        boolean isAscendingOrderOptimization()
        {
            return ascendingOrderOptimization;
        }
    }
}
