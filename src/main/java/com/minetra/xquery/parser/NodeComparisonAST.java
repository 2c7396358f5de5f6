/*
 * AST node for a node comparison between two operand expressions that records which comparison
 * operator was used; its static result is exactly one boolean.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.NodeCompExpr;
import com.minetra.xquery.SequenceType;

import java.util.Map;

class NodeComparisonAST extends BinaryAST {
    
    NodeCompExpr.Comparison comparisonType;

    NodeComparisonAST(XQToken token, Settings.OptionNode setting, NodeCompExpr.Comparison comparisonType, XQueryAST lefthand, XQueryAST righthand) {
        super(token, setting, lefthand, righthand);
        this.comparisonType = comparisonType;
    }
    
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitNodeComparison(this, data);
    }
    
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }    

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof NodeComparisonAST) {
            NodeComparisonAST o = (NodeComparisonAST) other;
            // Matches only another node comparison with the same operator whose two sides match
            // under the given variable equivalences.
            return comparisonType == o.comparisonType && super.sidesMatch(o, equivalentVars);
        } else
            return false;
    }

}
