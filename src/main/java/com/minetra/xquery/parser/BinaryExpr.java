/*
 * Shared base for AST nodes with exactly two operands. It stores both operands, sets itself as
 * each operand's parent, swaps either operand by identity on request, and offers an equivalence
 * helper that compares the operands pairwise. Subclasses add their own fields and call that helper
 * from their own isEquivalent.
 */
package com.minetra.xquery.parser;

import java.util.Map;

abstract class BinaryExpr extends AstNode
{
    private AstNode rightOperand;
    private AstNode leftOperand;

    BinaryExpr(XQToken payload, Settings.OptionNode settings, AstNode lefthand, AstNode righthand)
    {
        super(payload, settings);
        // Both setters also set this node as the operand's parent, so the parent links are in
        // place as soon as construction finishes.
        setLeftOperand(lefthand);
        setRightOperand(righthand);
    }

    void setRightOperand(AstNode righthand)
    {
        this.rightOperand = righthand;
        righthand.setParent(this);
    }

    AstNode getRightOperand()
    {
        return rightOperand;
    }

    void setLeftOperand(AstNode lefthand)
    {
        this.leftOperand = lefthand;
        lefthand.setParent(this);
    }

    AstNode getLeftOperand()
    {
        return leftOperand;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild)
    {
        // Matching is by reference, not equals, so only the exact child object is replaced; the
        // left operand is checked first.
        if (this.leftOperand== oldChild)
        {
            setLeftOperand(newChild);
        }
        else if (this.rightOperand== oldChild)
        {
            setRightOperand(newChild);
        }
        else
        {
            // False tells the caller that oldChild is neither operand and nothing changed.
            return false;
        }
        return true;
    }

    /**
     * Overload taking a BinaryExpr, not an override; subclasses reach it through super after
     * checking their own type. The right operands are compared only if the left ones are
     * equivalent, and both calls share one variable map.
     */
    boolean isEquivalent(final BinaryExpr other, Map<Variable, Variable> equivalentVars)
    {
        return leftOperand.isEquivalent(other.leftOperand, equivalentVars)
                && rightOperand.isEquivalent(other.rightOperand, equivalentVars);
    }
}
