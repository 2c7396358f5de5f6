/*
 * A binding clause that GroupByRewriter puts in place of a for clause. Its child is the path to
 * the nodes being grouped, and valuePath is the remaining key path, rooted at a reference to
 * singleNode. It binds three variables: the for clause's item variable, singleNode and
 * groupedNodes. Rewritten paths in the return expression refer to groupedNodes.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.Map;
import java.util.Set;

class GroupKeyNode extends SingleChildExpr implements BindingClause {
    private PathNode valuePath;

    private final Variable value;
    private final Variable groupedNodes;
    private final Variable singleNode;

    GroupKeyNode(XQToken payload, Settings.OptionNode settings, Variable value, Variable singleNode, Variable groupedNodes, PathNode nodePath, PathNode keyPath) {
        super(payload, settings, nodePath);
        this.value = value;
        this.singleNode = singleNode;
        this.groupedNodes = groupedNodes;
        setValuePath(keyPath);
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
    
    private void setValuePath(PathNode valuePath) {
        this.valuePath = valuePath;
        if (valuePath != null)
            valuePath.setParent(this);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (super.replaceChild(oldChild, newChild))
            return true;
        // The node path is tried first through the single-child base; only then is the key path
        // matched, and its replacement must be a PathNode.
        if (oldChild == valuePath) {
            setValuePath((PathNode)newChild);
            return true;
        }
        return false;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof GroupKeyNode) {
            GroupKeyNode o = (GroupKeyNode)other;
            // The three bound variables are mapped to the other node's before the paths are
            // compared, so that references to them inside the paths count as equivalent; the map
            // keeps these entries even when the result is false.
            equivalentVars.put(value, o.value);
            equivalentVars.put(groupedNodes, o.groupedNodes);
            equivalentVars.put(singleNode, o.singleNode);
            return isEquivalentChild(o, equivalentVars) && valuePath.isEquivalent(o.valuePath, equivalentVars);
        }
        return false;
    }

    @Override
    Set<Variable> getBoundVars() {
        return Sets.newHashSet(value, groupedNodes, singleNode);
    }

    PathNode getValuePath() {
        return valuePath;
    }
}
