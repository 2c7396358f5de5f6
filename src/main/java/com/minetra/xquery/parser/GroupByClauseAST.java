/*
 * Models a group-by step inside a FLWOR expression. Its single child is the path that yields the
 * nodes to group, and valuePath computes each node's grouping value starting from the singleNode
 * variable. It defines three variables: the grouping value, the grouped nodes and the single node.
 * GroupByOptimizer builds it from a matched for clause and then re-roots later paths at
 * groupedNodes.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.Map;
import java.util.Set;

class GroupByClauseAST extends UnaryAST implements FlworClauseAST {
    /**
     * When GroupByOptimizer builds this node, the path is rooted at a VariableAST over singleNode;
     * setValuePath skips setting a parent when it is given null.
     */
    private PathExprAST valuePath;
    private final Variable value;
    private final Variable groupedNodes;
    private final Variable singleNode;

    GroupByClauseAST(XQToken token, Settings.OptionNode settings, Variable value, Variable singleNode, Variable groupedNodes, PathExprAST nodePath, PathExprAST valuePath) {
        super(token, settings, nodePath);
        this.value = value;
        this.singleNode = singleNode;
        this.groupedNodes = groupedNodes;
        setValuePath(valuePath);
    }

    Variable getGroupedNodes() {
        return groupedNodes;
    }

    Variable getValue() {
        return value;
    }

    Variable getSingleNode() {
        return singleNode;
    }

    private void setValuePath(PathExprAST valuePath) {
        this.valuePath = valuePath;
        if (valuePath != null) {
            valuePath.setParent(this);
        }
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitGroupByClause(this, data);
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // The unary child, which is the node path, is tried first; valuePath is replaced only when
        // the superclass does not own oldChild, and newChild must then be a PathExprAST or the
        // cast fails.
        if (super.replaceChild(oldChild, newChild)) {
            return true;
        }
        if (oldChild == valuePath) {
            setValuePath((PathExprAST) newChild);
            return true;
        }
        return false;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof GroupByClauseAST) {
            GroupByClauseAST o = (GroupByClauseAST) other;
            // The three variable pairs are recorded before the subtrees are compared, so
            // references to them inside the paths can match; the entries stay in the map even when
            // the method returns false.
            equivalentVars.put(value, o.value);
            equivalentVars.put(groupedNodes, o.groupedNodes);
            equivalentVars.put(singleNode, o.singleNode);
            return super.exprMatches(o, equivalentVars) && valuePath.matches(o.valuePath, equivalentVars);
        }
        return false;
    }

    @Override
    Set<Variable> getDefinedVariables() {
        // Returns a new mutable set on every call.
        return Sets.newHashSet(value, groupedNodes, singleNode);
    }

    XQueryAST getValuePath() {
        return valuePath;
    }

}
