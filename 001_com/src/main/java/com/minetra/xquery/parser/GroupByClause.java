/*
 * Holds a FLWOR group-by clause. The grouping expressions are AST children of this node, while the
 * grouping variable names are kept as plain names. The parent constructor handles the base FLWOR
 * data, and child replacement and equivalence extend the base behaviour with the grouping
 * expressions.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

class GroupByClause extends FlworBase {

    // ast nodes of the by clause (eg. expressions in the query that are used as grouping values)
    private List<AstNode2> groupingSpecs;

    // specified variable names of the by clause (eg. group by $a,$b)
    private final List<QName> groupingVarNames;

    public GroupByClause(XQToken token, Settings.OptionNode setting, List<AstNode2> clauses, FlworBase tupleBinderClause, AstNode2 returnClause,
            List<AstNode2> groupingSpecs, List<QName> groupingVarNames, Variable[] binderVariables, TupleBinder tupleBinder,
            String[] collators) {
        super(token, setting, clauses, tupleBinderClause, returnClause, binderVariables, tupleBinder, collators);
        // Goes through the setter so that each grouping expression gets this node as its parent.
        setGroupingSpecs(groupingSpecs);
        this.groupingVarNames = groupingVarNames;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visitGroupBy(this, data);
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        // Grouping expressions are searched first, and the base FLWOR replacement is tried only if
        // the old child is not among them.
        if (replaceChildInList(groupingSpecs, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalentTo(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof GroupByClause) {
            GroupByClause o = (GroupByClause) other;
            boolean res = super.isEquivalentTo(other, equivalentVars);
            // Grouping variable names are not compared here; only the base parts and the grouping
            // expressions decide equivalence.
            res &= areEquivalent(groupingSpecs, o.groupingSpecs, equivalentVars);
            return res;
        }
        return false;
    }

    void setGroupingSpecs(List<AstNode2> groupingSpecs) {
        this.groupingSpecs = groupingSpecs;
        adoptChildren(groupingSpecs);
    }

    List<AstNode2> getGroupingSpecs() {
        // Read-only view, so edits must go through setGroupingSpecs or replaceChild to keep parent
        // links consistent.
        return Collections.unmodifiableList(groupingSpecs);
    }

    List<QName> getGroupingVarNames() {
        return groupingVarNames;
    }
}
