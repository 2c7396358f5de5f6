/*
 * A visitor pass that rewrites paths and predicates in place and returns nothing. It merges nested
 * path roots into the outer path. Predicate steps whose expression compares the position variable,
 * or is just the size variable, get special predicate types. VisitorBase then continues into the
 * children.
 */
package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.pathexpr.PredicateExpr;

public class PredicateOptimizer extends VisitorBase<Void, Void> {
    
    public PredicateOptimizer() {
        super(null);
    }
    
    @Override
    public Void aggregate(AstNode2 aNode, AstNode2 bNode, Void a, Void b) {
        return null;
    }
    
    @Override
    public Void visit(PathExpr node, Void data) {
        // Repeats while the root has this type and the first step is not a predicate, so a chain
        // of nested paths flattens fully: the inner steps go in front and the inner root becomes
        // the root.
        while (node.getRoot().getType() == 205 && !node.getSteps().get(0).isPredicate()) {
            // flatten path exprs, moving children
            PathExpr other = (PathExpr) node.getRoot();
            node.addSteps(0, other.getSteps());
            node.setRoot(other.getRoot());
        }
        return super.visit(node, data);
    }

    @Override
    public Void visit(PredicateStep node, Void data) {
        switch (node.getExpr().getType()) {
        // comparison expressions
        case 154:
        case 155:
        case 162:
        case 168: {
            ComparisonExpr2 cmp = (ComparisonExpr2) node.getExpr();
            // Only the position variable on the left is matched; the right side becomes the whole
            // predicate and the position variable loses one reference, since the comparison no
            // longer uses it.
            if (cmp.getLeft().getType() == 284 && ((VariableRefExpr2) cmp.getLeft()).getVariable() == node.getPositionVariable()) {
                // [position() < x] or [position() <= x]
                node.setExpr(cmp.getRight());
                ((VariableRefExpr2) cmp.getLeft()).getVariable().removeReference();
                switch (cmp.comparisonType) {
                case LT:
                    node.setPredicateType(PredicateExpr.PredicateType.LT_MULTI);
                    break;
                case LE:
                    node.setPredicateType(PredicateExpr.PredicateType.LE_MULTI);
                    break;
                case LT1:
                    node.setPredicateType(PredicateExpr.PredicateType.LT_UNI);
                    break;
                case LE1:
                    node.setPredicateType(PredicateExpr.PredicateType.LE_UNI);
                    break;
                default:
                    throw new MinetraXQueryInternalException(cmp.getExprInfo(), "unexpected comparison operator " + cmp.comparisonType);
                }
            }
            break;
        }
        // variable reference
        case 284: {
            VariableRefExpr2 var = (VariableRefExpr2) node.getExpr();
            // Any other variable reference leaves the predicate type unchanged.
            if (var.getVariable() == node.getSizeVariable()) {
                // predicate is just the size variable
                node.setPredicateType(PredicateExpr.PredicateType.LASTPREDICATE);
            }
            break;
        }
        default:
            break;
        }
        return super.visit(node, data);
    }
    
}
