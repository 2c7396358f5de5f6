/*
 * Walks an expression tree for its side effects, rewriting nodes in place as it goes. Nested path
 * roots are flattened into their parent path, and predicates that test the size or position
 * variable are tagged with a specialised predicate type. The Object-typed visit and combine
 * overrides narrow to the Void versions, and combine returns null, so the walk's result is null.
 */
package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.pathexpr.PredicateExpr;

public class PredicateTypeAssigner extends ExprTreeVisitor
{
    public PredicateTypeAssigner()
    {
        super(null);
    }

    public Void combine(AstNode parent, AstNode child, Void rP, Void rC)
    {
        return null;
    }

    public Void rewritePath(PathNode via, Void param)
    {
        // Pulls the steps of a nested path root into this path, unless this path starts with a predicate
        while(via.getRoot().getType() == XQueryParser.PATH && !via.getSteps().get(0).isPredicate())
        {
            PathNode root = (PathNode) via.getRoot();
            via.insertSteps(0, root.getSteps());
            via.setRoot(root.getRoot());
        }

        // Children are visited after flattening, so every merged step, predicates included, is
        // processed too.
        return (Void) super.visit(via, param);
    }

    public Void rewritePredicate(PredicateStep via, Void param)
    {
        switch(via.getExpr().getType())
        {
        case XQueryParser.VAR:
            VariableRef3 var = (VariableRef3) via.getExpr();
            // A predicate that is just the size variable becomes a last-item predicate; any other
            // variable leaves the type unchanged.
            if(var.getVariable() == via.getSizeVariable())
                via.setPredicateType(PredicateExpr.PredicateType.LASTPREDICATE);
            break;

        case XQueryParser.KW_LE:
        case XQueryParser.KW_LT:
        case XQueryParser.LE:
        case XQueryParser.LT:
            ComparisonExpr3 cmp = (ComparisonExpr3) via.getExpr();
            // Only comparisons whose left operand is this predicate's own position variable
            // qualify; a comparison with the position on the right, or against another variable,
            // is left as it is.
            if(cmp.getLeftOperand().getType() == XQueryParser.VAR)
            {
                if(((VariableRef3) cmp.getLeftOperand()).getVariable() == via.getPositionVariable())
                {
                    // The predicate keeps only the bound, and the dropped reference is subtracted
                    // from the variable's use count so that count matches the tree.
                    via.setExpr(cmp.getRightOperand());
                    ((VariableRef3) cmp.getLeftOperand()).getVariable().decrementUseCount();
                    // The four operator kinds map to the multi or uni LT/LE predicate types; any
                    // other kind reaching here raises an internal exception.
                    switch(cmp.comparisonType)
                    {
                    case LT:
                        via.setPredicateType(PredicateExpr.PredicateType.LT_MULTI);
                        break;
                    case LE:
                        via.setPredicateType(PredicateExpr.PredicateType.LE_MULTI);
                        break;
                    case LT1:
                        via.setPredicateType(PredicateExpr.PredicateType.LT_UNI);
                        break;
                    case LE1:
                        via.setPredicateType(PredicateExpr.PredicateType.LE_UNI);
                        break;
                    default:
                        throw new MinetraXQueryInternalException(cmp.exprInfo(), "unexpected comparison operator "
                                + cmp.comparisonType);
                    }
                }
            }
            break;
        default:

        }
        // Visiting after the rewrite means a replaced predicate is traversed as the right operand
        // alone.
        return (Void) super.visit(via, param);
    }

    @Override
    public Object visit(PredicateStep via, Object param)
    {
        return rewritePredicate(via, (Void) param);
    }

    @Override
    public Object visit(PathNode via, Object param)
    {
        return rewritePath(via, (Void) param);
    }

    @Override
    public Object combine(AstNode parent, AstNode child, Object rP, Object rC)
    {
        return combine(parent, child, (Void) rP, (Void) rC);
    }
}
