package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.pathexpr.PredicateExpr;

/**
 * 
 * Simplifies {@link PathExprAST} trees that are nested by restructuring them so that nested {@link PathExprAST} become one
 * {@link PathExprAST}, containing all steps. It also changes the {@link PredicateExpr.PredicateType} to match the actual predicates used by an actual
 * {@link PathExprAST}.
 */
public class PathSimplifier extends PreOrderWalker<Void, Void> {

    public PathSimplifier() {
        super(null);
    }

    @Override
    public Void combine(XQueryAST aNode, XQueryAST bNode, Void a, Void b) {
        return null;
    }

    /**
     * Nested paths are merged before super descends. This means the walk visits the merged step
     * list, and steps pulled in from an inner path are visited through this node.
     */
    @Override
    public Void visitPathExpr(PathExprAST node, Void data) {
        // The root is treated as a PathExprAST when its type is 205. Merging stops once the first
        // step is a predicate, so a leading predicate keeps its inner path as the root. The steps
        // list must not be empty here. For example, with root (a/b) and steps [c], the steps
        // become [a-steps..., b, c] and the root becomes the inner path's root. The loop repeats
        // while the new root is again a nested path.
        while (node.getRoot().getType() == 205 && !node.getSteps().get(0).isPredicate()) {
            PathExprAST other = (PathExprAST) node.getRoot();
            node.insertSteps(0, other.getSteps());
            node.setRoot(other.getRoot());
        }
        return super.visitPathExpr(node, data);
    }

    @Override
    public Void visitPathPredicate(PathPredicateAST node, Void data) {
        // Expression types 154, 155, 162 and 168 are handled as ComparisonAST, and type 284 as
        // VariableAST.
        switch (node.getExpr().getType()) {
        // optimize predicates that compare the position in the sequence with something else.
        case 154:
        case 155:
        case 162:
        case 168:
            ComparisonAST cmp = (ComparisonAST) node.getExpr();
            // if the left hand side of the comparison is the position variable,
            // we use another predicate type.
            if (cmp.getLefthand().getType() == 284) {
                if (((VariableAST) cmp.getLefthand()).getVariable() == node.getPositionVariable()) {
                    // we replace the comparison with its right hand side.
                    node.setExpr(cmp.getRighthand());
                    // and we decrease the usecount of the variable.
                    ((VariableAST) cmp.getLefthand()).getVariable().decrementUseCount();
                    switch (cmp.comparisonType) {
                    case LT:
                        // the expression of the current node is the upper bound
                        node.setPredicateType(PredicateExpr.PredicateType.LT_MULTI);
                        break;
                    case LE:
                        // the expression of the current node is the upper bound
                        node.setPredicateType(PredicateExpr.PredicateType.LE_MULTI);
                        break;
                    case LT1:
                        // the expression of the current node is the upper bound
                        node.setPredicateType(PredicateExpr.PredicateType.LT_UNI);
                        break;
                    case LE1:
                        // the expression of the current node is the upper bound
                        node.setPredicateType(PredicateExpr.PredicateType.LE_UNI);
                        break;
                    // Any comparison with the position variable on the left must use one of these
                    // four operators.
                    default:
                        throw new MinetraXQueryInternalException(cmp.createInfo(), "unexpected comparison operator " + cmp.comparisonType);
                    }
                }
            }
            break;
        case 284:
            VariableAST var = (VariableAST) node.getExpr();
            // if the variable is the size (last()) variable, we need another predicate type
            if (var.getVariable() == node.getSizeVariable()) {
                node.setPredicateType(PredicateExpr.PredicateType.LASTPREDICATE);
            }
            break;
        default:
            break;
        }
        // Super descends into the expression as it is now. After a rewrite, that is the former
        // right-hand side.
        return super.visitPathPredicate(node, data);
    }
}
