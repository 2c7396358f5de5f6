/*
 * Tests a self, parent, ancestor or ancestor-or-self axis inside a predicate by scoring a
 * candidate node instead of producing nodes. Predicates are gathered with `addCondition`.
 * `simplify`, also reached through `restrict`, narrows them and returns null when the whole step
 * matches any node and can be removed. `Matcher2` walks the axis from the candidate and applies
 * the node test and then the predicate's filter to each node. The first score other than -1 is the
 * result.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represent an Ancestor, Parent or Self step within a predicate.
 */
final class InodePathStepCondition extends FilterStep 
{

    enum Type {
        SELF,PARENT,ANCESTOR,ANCESTOR_OR_SELF
    }
    
    private final Type axis;
    private FilterStep condition;
    
    InodePathStepCondition( Type type ) {
        axis = type;
    }

    /**
     * The first predicate is kept as it is, and later ones are chained left to right, so a, b, c
     * becomes And(And(a, b), c).
     */
    void addCondition( final FilterStep f ) {
        if (condition==null)
            condition = f;
        else
            condition = new AndStep(condition,f);
    }

    InodePathStepCondition simplify( boolean previousStepIsElementOnly ) {
        // The predicate is restricted to elements only when this step has a name test (subtype 1).
        boolean thisStepIsElementOnly = isNameTest();
    	
        // Restrict the condition first; without a remaining condition
        // some steps match every node and can be dropped.
        if (condition!=null)
            condition = condition.restrict(thisStepIsElementOnly);
        
        // These drop rules apply only with no predicate left, and name tests are always kept.
        // self::node() and ancestor-or-self with document() or node() are always dropped.
        // parent::node() and ancestor with document() or node() are dropped only when the previous
        // step yields elements alone.
        if (condition==null)
            switch (axis) {
            case SELF:
                if (subtype==2)
                    return null;
                break;
            case PARENT:
                if (subtype==2 && previousStepIsElementOnly)
                    return null;
                break;
            case ANCESTOR:
                if ((subtype==0 || subtype==2) && previousStepIsElementOnly)
                    return null;
                break;
            case ANCESTOR_OR_SELF:
                if (subtype==0 || subtype==2)
                    return null;
                break;
            }

        return this;
    }
    

    private boolean isNameTest() {
        return subtype==1;
    }
        

    @Override
    Filter createFilter( IndexedPathExpr result ) {
        return new Matcher2(result);
    }
    

    /**
     * Without a predicate the result is an empty set, since the step itself adds no Pnodes.
     */
    @Override
    Set<Pnode> getPnodes() {
        final Set<Pnode> result = new HashSet<Pnode>();
        if (condition!=null)
            result.addAll(condition.getPnodes());
        return result;
    }
    

    @Override
    public void print(final PrintWriter pw) {
        switch (axis) {
        case SELF: 
            writeAxis(pw, "self");
            break;
        case PARENT: 
            writeAxis(pw, "parent");
            break;
        case ANCESTOR: 
            writeAxis(pw, "ancestor");
            break;
        case ANCESTOR_OR_SELF: 
            writeAxis(pw, "ancestor-or-self");
            break;
        default: 
            pw.print("UNKNOWN");
        }
    }


    private static String axisName( Type axis ) {
        switch (axis) {
        case SELF: 
            return   "self";
        case PARENT: 
            return  "parent";
        case ANCESTOR: 
            return "ancestor";
        case ANCESTOR_OR_SELF: 
            return "ancestor-or-self";
        default: 
            return  "UNKNOWN";
        }
    }
    
    private void writeAxis(final PrintWriter pw, final String axis) {
        pw.print(axis); 
        pw.print("::"); 
        pw.print(nodeTest()); 

        if (condition!=null)
            condition.printPredicate(pw);
    }

    private String axisPath(final String axis) {
        return axis + "::" + nodeTest(); 
    }

    private String nodeTest() {
        switch (subtype) {
        case 0: 
            return "document()";
        case 1: 
            return getQnameTest().toString();
        case 2: 
            return "node()";
        default: 
            return "";
        }
    }

    
    /**
     * Builds the same element shape as the non-predicate step, but with no child step, so only the
     * predicate is nested.
     */
    @Override
    void appendXml(final Document doc,final Element parent) {
        final Element e = doc.createElement("inodepathstep");
        parent.appendChild(e);
        e.setAttribute("type", axis.toString());	
        e.setAttribute("typeasstring", axisName(axis));	
        e.setAttribute("pathasstring", axisPath(axisName(axis)));
        if (condition!=null)
            condition.appendXml(doc, e);
    }


    @Override
    public void visitAttributes( PlanVisitor.AttributeSink visitor ) {
        visitor.setAttribute("pathasstring", axisPath(axisName(axis)));
    }
    
    
    @Override
    public void visitChildren( PlanVisitor visitor  ) {
        visitor.visit(condition);
    }

    
    @Override
    public String getElementName() {
        return "pathstep";
    }


    /**
     * May return null, as `simplify` does, when the step can be removed.
     */
    @Override
    FilterStep restrict( boolean elementsOnly ) {
        return simplify(elementsOnly);
    }


    private final class Matcher2 extends Filter 
    {
        private final Filter conditionMatcher;

        Matcher2(IndexedPathExpr result) {
            // The predicate's filter is built once per matcher and is null when there is no
            // predicate.
            conditionMatcher = (condition==null? null : condition.getFilter(result) );
        }

        // Score of the first node on the axis that matches, -1 if none
        @Override
        double score( XQueryValue value, final PathExprStep refinedBy ) {
            switch (axis) {
            case SELF: 
                // Only the initial value is checked with `isAccessible`. Nodes reached through
                // `parentNode()` are scored without that check.
                return FilterStep.isAccessible(value)? scoreOf(value) : -1; // -1 == no match
            case PARENT: 
                if (!FilterStep.isAccessible(value)) 
                    return -1;
                // parentNode() supplies the next node up here; null means there is none.
                value = value.parentNode();
                if (value==null) 
                    return -1;
                return scoreOf(value);
            case ANCESTOR: 
                if (!FilterStep.isAccessible(value))
                    return -1;
                // ancestor starts one level up, while ancestor-or-self also tries the value
                // itself. Both loops end at the first score other than -1, or when parentNode()
                // returns null.
                for (;;) 
                {
                    value = value.parentNode();
                    if (value==null) 
                        return -1;
                    else {
                        double score = scoreOf(value);
                        if (score!=-1)
                            return score;
                    }
                }
            case ANCESTOR_OR_SELF: 
                if (!FilterStep.isAccessible(value))
                    return -1;
                // Example: with c in a/b/c where only a passes, `scoreOf(c)` and `scoreOf(b)` give
                // -1 and a's score is returned.
                for (;;) 
                {
                    double score = scoreOf(value);
                    if (score!=-1)
                        return score;
                    value = value.parentNode();
                    if (value==null) 
                        return -1;
                }
            default: 
                throw new MinetraXQueryInternalException("Unexpected Inode type "+axis);
            }
        }
	


        /**
         * A node that fails the node test scores -1. Otherwise it scores 1.0 with no predicate, or
         * the predicate's own score with this step passed as the refining step. Callers compare
         * against -1 exactly.
         */
        private double scoreOf(XQueryValue value) 
        {
            if (!InodePathStepCondition.this.matches(value))
                return -1;
            else 
                return (conditionMatcher==null ? 1.0 
                                               : conditionMatcher.score(value, InodePathStepCondition.this)  );
        }

    }

}
