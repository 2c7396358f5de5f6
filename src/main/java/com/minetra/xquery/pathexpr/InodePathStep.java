/*
 * Evaluates parent, ancestor, ancestor-or-self and owner-document steps by walking upward from
 * each node that a child step produces. `prepare` may replace this step with its child, or turn an
 * ancestor-or-self document() test into an owner-document step, before preparing the child. At run
 * time `Cursor2` pulls values from the child's cursor and uses `stepFrom` for the first node on
 * the axis and `nextAncestor` for each further one. It returns those nodes that pass `matches`.
 * The remaining methods render the step as text, as an XML element and as plan attributes, putting
 * the child step first in each.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.MinetraException;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represent an Ancestor, Parent or Owner-Document path step.
 */
public final class InodePathStep extends AbstractPathStep {

    public enum Type {
        PARENT,
        ANCESTOR,
        ANCESTOR_OR_SELF,
        OWNER_DOCUMENT
    }
    
    private Type axis;
    private AbstractPathStep childStep;

    InodePathStep(Type type, AbstractPathStep child) {
        this.axis = type;
        childStep = child;
    }

    @Override
    AbstractPathStep prepare(boolean parentIsOwnerDoc) {
        // `subtype` selects the node test, as `nodeTest` shows: 0 is document(), 1 is a name test
        // and 2 is node().
        switch (subtype) {
        case 2: // node() test
            // Replacement happens only when the parent is the owner document and there is no
            // predicate. ancestor-or-self always gives way to the child, while parent and ancestor
            // give way only when the child yields elements alone.
            if (parentIsOwnerDoc && getCondition() == null) {
                // Without a condition this step may be replaced by its child step
                switch (axis) {
                case ANCESTOR_OR_SELF: 
                    return childStep;    
                case ANCESTOR:
                case PARENT:
                    if (!childStep.isElementOnly())
                        break;
                    return childStep;
                default: 
                    break;
                }
            }
            break;
        // A document() test on ancestor-or-self is rewritten to OWNER_DOCUMENT, which also changes
        // how the child is prepared below. No break is needed because this is the last case.
        case 0: // document() test
            if (axis == Type.ANCESTOR_OR_SELF) 
                axis = Type.OWNER_DOCUMENT;
        }

        // The child learns that its parent is the owner document only when this step's axis ended
        // up as OWNER_DOCUMENT.
        childStep = childStep.prepare(axis==Type.OWNER_DOCUMENT);
        return super.prepare(parentIsOwnerDoc);
    }

    @Override
    OrderInfoHolder getOrderInstruction() {
        // This step's own order instruction wins, and the child's is used only when this step has
        // none.
        OrderInfoHolder x = super.getOrderInstruction();
        if (x==null && childStep!=null)
            x = childStep.getOrderInstruction();
        return x;
    }

    @Override
    boolean isElementOnly() {
        // Only a name test on one of the three upward axes yields elements alone. owner-document
        // and the node() and document() tests report false.
        switch (axis) {
        case PARENT:
        case ANCESTOR:
        case ANCESTOR_OR_SELF:
            return subtype==1;
        default:
            return false;
        }
    }

    @Override
    boolean matchesCompletePath() {
        return childStep.matchesCompletePath();
    }

    @Override
    StepResults createResults(IndexedPathExpr result) {
        return new Cursor2(result);
    }
    

    /**
     * `current` is the node returned last. When it is null, the next value must be taken from the
     * child cursor.
     */
    final class Cursor2 extends StepResults {
        private final StepResults childCursor;
        private XQueryValue current;
  
        private Cursor2(IndexedPathExpr result) {
            super(result);
            childCursor = childStep.createStepResults(result);
        }

        @Override
        XQueryValue fetchNext(boolean needsValue) {
            
            for (;;) {
                // Climbing continues from the last result. For parent and owner-document
                // `nextAncestor` gives null at once, so each child value yields at most one node.
                if (current!=null) 
                    current = nextAncestor(current);
                
                while (current==null) {
                    // The child is asked for values whenever the caller needs them, a predicate
                    // exists, or the test is a name test.
                    XQueryValue value = childCursor.nextMatch(needsValue||getCondition()!=null|| 
                                                              subtype==1 ); 
                    if (value==null) 
                        return null;
                    // `stepFrom` returns null when the value has no parent or owner, and the loop
                    // then fetches the next child value.
                    current = stepFrom(value);
                }

                // Filter:
                if (!InodePathStep.this.matches(current))
                  continue;
                // Nodes that fail `matches` lead to `continue`, which climbs one more level or
                // moves to the next child value. For example, ancestor from c in a/b/c tries b,
                // then a, then whatever `parentNode()` gives until it returns null.
                return current;
            }
        }
    
        /**
         * First node on the axis. The child's score is copied onto it via withScore.
         * ancestor-or-self starts at the value itself.
         */
        private XQueryValue stepFrom(XQueryValue value ) {
            // The first node on the axis carries the child's score as a double, so every node
            // reached from one child value shares that score.
            switch (axis) {
            case OWNER_DOCUMENT: 
                XQueryValue owner = value.ownerDocument();
                if (owner==null) return null;
                return owner.withScore(value.getScore().doubleValue());
            case PARENT:
            case ANCESTOR: 
                XQueryValue parent = value.parentNode();
                if (parent==null) return null;
                return parent.withScore(value.getScore().doubleValue());
            case ANCESTOR_OR_SELF: 
                return value;
            default: 
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown type: " + axis);
            }
        }
    
        /**
         * Each step up copies the score of the node it came from. The score therefore stays the
         * child's for the whole climb.
         */
        private XQueryValue nextAncestor(XQueryValue value ) {
            switch (axis) {
            case OWNER_DOCUMENT:  
            case PARENT: 
                return null;
            case ANCESTOR: 
            case ANCESTOR_OR_SELF: 
                XQueryValue parent = value.parentNode();
                if (parent==null) return null;
                return parent.withScore(value.getScore().doubleValue());
            default: 
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown type: " + axis);
            }
        }
    }

    @Override
    Set<Pnode> getPnodes() {
        // Gathers the Pnodes used by both the child step and the predicate. The HashSet merges any
        // that both share.
        final Set<Pnode> result = new HashSet<Pnode>();
        result.addAll(childStep.getPnodes());
        final FilterStep condition = getCondition();
        if (condition!=null)
            result.addAll(condition.getPnodes());
        return result;
    }


    @Override
    public void print(final PrintWriter pw) {
        // The child path is printed before this step, giving text such as `.../ancestor::node()`.
        childStep.print(pw);
        pw.print('/');
        switch (axis) {
        case PARENT: 
            writeAxis(pw, "parent");
            break;
        case ANCESTOR: 
            writeAxis(pw, "ancestor");
            break;
        case ANCESTOR_OR_SELF: 
            writeAxis(pw, "ancestor-or-self");
            break;
        // owner-document prints no node test, only its fixed form and any predicate.
        case OWNER_DOCUMENT: 
            pw.print("owner-document(.)");
            final FilterStep condition = getCondition();
            if (condition!=null)
                condition.printPredicate(pw);
            break;
        default: 
            pw.print("UNKNOWN");
        }
    }


    /**
     * Serves both `buildElement` and `visitAttributes` to name the axis.
     */
    public static String axisName( Type axis ) {
        switch (axis) {
        case PARENT: 
            return  "parent";
        case ANCESTOR: 
            return "ancestor";
        case ANCESTOR_OR_SELF: 
            return "ancestor-or-self";
        case OWNER_DOCUMENT: 
            return "owner-document(.)";
        default: 
            return  "UNKNOWN";
        }
    }
    
    private void writeAxis(final PrintWriter pw, final String type) {
        pw.print(type); 
        pw.print("::"); 
        pw.print(nodeTest()); 

        final FilterStep condition = getCondition();
        if (condition!=null) 
            condition.printPredicate(pw);
    }

    private String axisPath(final String type) {
        return type + "::" + nodeTest(); 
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

    @Override
    Element buildElement(final Document doc,final Element parent) {
        // The element holds the child step's XML, followed by the predicate's when one exists.
        final Element e = doc.createElement("inodepathstep");
        parent.appendChild(e);
        e.setAttribute("type", axis.toString());	
        e.setAttribute("typeasstring", axisName(axis));	
        e.setAttribute("pathasstring", axisPath(axisName(axis)));
        childStep.appendXml(doc, e);
        FilterStep condition = getCondition();
        if (condition!=null)
            condition.appendXml(doc, e);
        return e;
    }


    @Override
    public void visitAttributes( PlanVisitor.AttributeSink visitor ) {
        visitor.setAttribute("step", axisPath(axisName(axis)));
    }

    
    @Override
    public void visitChildren( PlanVisitor visitor  ) {
        // Inherited children are visited before the child step.
        super.visitChildren(visitor);
        visitor.visit(childStep);
    }


    @Override
    public String getElementName() {
        return "pathstep";
    }


}
