/*
 * Represents a group-by clause in the tuple-binding clause tree. It adds two things to what
 * TupleBinderClauseAST holds: a list of grouping-spec subtrees and the names of the grouping
 * variables. Rewrites look for a node to replace in the grouping specs before falling back to the
 * superclass, and structural comparison checks the superclass part and then the specs. The specs
 * are made children of this node whenever they are set.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * ast for group by clause
 */
class GroupByAST extends TupleBinderClauseAST {
    /**
     * Not final because setGroupingSpecs can swap in a whole new list; every entry has this node
     * set as its parent.
     */
    private List<XQueryAST> groupingSpecs;
    private final List<QName> groupingVarNames;

    public GroupByAST(XQToken token, Settings.OptionNode settings, List<XQueryAST> children, TupleBinderClauseAST parent, XQueryAST returnAST, List<XQueryAST> groupingSpecs, List<QName> groupingVarNames, Variable[] variables, TupleBinderAST box, String[] varnames) {
        super(token, settings, children, parent,returnAST, variables, box,  varnames);
        // Goes through the setter so the specs get this node as their parent during construction
        // as well.
        this.setGroupingSpecs(groupingSpecs);
        this.groupingVarNames = groupingVarNames;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitGroupBy(this, data);
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // The grouping specs are searched first; only when none of them is oldChild does the
        // superclass look at its own children.
        if (replace(groupingSpecs, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild,newChild);
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof GroupByAST) {
            GroupByAST o = (GroupByAST) other;
            boolean res = super.matches(other,equivalentVars);
            // Both the superclass comparison and the pairwise comparison of the spec lists must
            // hold for the nodes to match.
            res &= listsMatch(groupingSpecs, o.groupingSpecs, equivalentVars);
            return res;
        }
        return false;
    }

    @Override
    boolean isStable() {
        return false;
    }

    void setGroupingSpecs(List<XQueryAST> specs) {
        groupingSpecs = specs;
        setParents(specs);
    }

    List<XQueryAST> getGroupingSpecs() {
        // Callers get a read-only view, so any change to the specs has to go through
        // setGroupingSpecs, which also sets their parents.
        return Collections.unmodifiableList(groupingSpecs);
    }

    List<QName> getGroupingVarNames() {
        return groupingVarNames;
    }

}
