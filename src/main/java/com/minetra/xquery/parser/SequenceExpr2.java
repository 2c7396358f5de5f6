/*
 * Holds an ordered list of child expressions whose values are concatenated, keeps each child's
 * parent link pointing here, and derives a combined result type from the children. Children can be
 * appended, swapped or removed, and removal collapses the node into its parent when one child is
 * left.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Concatenates a list of expressions to a single one.
 */
class SequenceExpr2 extends AstNode {
    private List<AstNode> children;

    SequenceExpr2(XQToken payload, Settings.OptionNode settings, List<AstNode> children) {
        super(payload, settings);
        setChildren(children);
    }

    boolean hasEquivalentChildren(SequenceExpr2 o, Map<Variable, Variable> equivalentVars){
        return equivalentLists(children, o.children, equivalentVars);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    void setChildren(List<AstNode> children){
        // The list is kept, not copied, so it must be mutable for addChild and removeChild to
        // work.
        this.children = children;
        adoptChildren(children);
    }

    List<AstNode> getChildren(){
        return Collections.unmodifiableList(children);
    }

    void addChild(AstNode child){
        children.add(child);
        child.setParent(this);
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        return replaceChild(children, oldChild, newChild);
    }

    @Override
    SequenceType getResultType(){
        if(children.size() == 0)
            return SequenceType.EMPTY_SEQUENCE;
        int i = 0;
        // Example: for children typed A then B, t starts as A's type, takes B's schema type, and
        // becomes multiple unless B's cardinality is 4; a single child's type is returned
        // unchanged.
        SequenceType t = children.get(i++).getResultType();
        while(i < children.size()){
            AstNode expr = children.get(i++);
            SequenceType t2 = expr.getResultType();
            t = t.withSchemaType(t2.getSchemaType());
            if(t2.getCardinality() != 4)
                t = t.withMultiplicity(true);
        }
        return t;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars){
        if (!(other instanceof SequenceExpr2))
            return false;
        SequenceExpr2 o = (SequenceExpr2)other;
        return equivalentLists(children, o.children, equivalentVars);
    }

    void removeChild(AstNode child){
        for(Iterator<AstNode> it = children.iterator(); it.hasNext(); ){
            // Compares by identity and removes every occurrence of the node, not just the first.
            if(it.next() == child)
                it.remove();
        }
        // With one child left the parent substitutes that child for this node, which needs a
        // parent; zero remaining children leave the node in place.
        if(children.size() == 1){
            getParent().replaceChild(this, children.get(0));
        }
    }
}
