/*
 * Binding node that GroupByRewriter puts in place of a "for $i in grouped-nodes($p)" clause. Its
 * main child is the node path, the prefix of $p up to the grouped steps. A second child,
 * valuePath, holds the remaining steps rooted at the singleNode variable. It binds three
 * variables: value (the for clause's original item variable), singleNode and groupedNodes, which
 * rewritten paths in the return clause reference.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.Map;
import java.util.Set;

class GroupedNodesExpr extends SingleChildExpr implements Marker {

    // variable that binds the value of the grouping expression
    private final Variable value;

    // variable that binds the group of nodes that have the same grouping prefix
    private final Variable groupedNodes;

    // single node reference, used as the root of the value path expression
    private final Variable singleNode;

    // the remainder of the value expression path (<stepsBeforeGrouping>/<valuePath> equivalent to value expression in the group by clause)
    private PathExpr valuePath;

    GroupedNodesExpr(XQToken payload, Settings.OptionNode settings, Variable value, Variable singleNode, Variable groupedNodes, PathExpr nodePath,
            PathExpr valuePath) {
        super(payload, settings, nodePath);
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

    private void setValuePath(PathExpr valuePath) {
        this.valuePath = valuePath;
        // valuePath may be null, and only a non-null path is reparented to this node.
        if (valuePath != null) {
            valuePath.setParent(this);
        }
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visitGroupedNodes(this, data);
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        // The node path is checked first through the base class. A replacement for valuePath must
        // be a PathExpr, or the cast throws ClassCastException.
        if (super.replaceChild(oldChild, newChild)) {
            return true;
        }
        if (oldChild == valuePath) {
            setValuePath((PathExpr) newChild);
            return true;
        }
        return false;
    }

    @Override
    SequenceType getResultType() {
        // Reports the empty sequence as its type, whatever its children are.
        return SequenceType.EMPTY_SEQUENCE;
    }

    @Override
    boolean isEquivalentTo(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof GroupedNodesExpr) {
            GroupedNodesExpr o = (GroupedNodesExpr) other;
            // All three variables are mapped before the children are compared, so references to
            // them inside the paths can match.
            equivalentVars.put(value, o.value);
            equivalentVars.put(groupedNodes, o.groupedNodes);
            equivalentVars.put(singleNode, o.singleNode);
            return super.isEquivalentTo(o, equivalentVars) && (valuePath == null ? o.valuePath == null
                    : o.valuePath != null && valuePath.isEquivalentTo(o.valuePath, equivalentVars));
        }
        return false;
    }

    @Override
    Set<Variable> getBoundVariables() {
        return Sets.newHashSet(value, groupedNodes, singleNode);
    }

    AstNode2 getValuePath() {
        return valuePath;
    }
}
