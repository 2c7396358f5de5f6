/*
 * Holds the two operands of a binary AST node and keeps their parent links in step. The
 * constructor and replaceChild both assign operands through setLeft or setRight, which also point
 * the new child at this node.
 */
package com.minetra.xquery.parser;

import java.util.Map;

abstract class BinaryExpr extends AstNode2 {
    private AstNode2 right, left;

    BinaryExpr(XQToken payload, Settings.OptionNode settings, AstNode2 lefthand, AstNode2 righthand) {
        super(payload, settings);
        setLeft(lefthand);
        setRight(righthand);
    }

    void setRight(AstNode2 righthand) {
        right = righthand;
        righthand.setParent(this);
    }

    AstNode2 getRight() {
        return right;
    }

    void setLeft(AstNode2 lefthand) {
        left = lefthand;
        lefthand.setParent(this);
    }

    AstNode2 getLeft() {
        return left;
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        // Matching is by identity, so only the exact child instance is replaced. If the same
        // instance is both operands, only the left one changes. The method returns false when
        // oldChild is neither operand.
        if (left == oldChild)
            setLeft(newChild);
        else if (right == oldChild)
            setRight(newChild);
        else
            return false;
        return true;
    }

    boolean isEquivalentBinary(BinaryExpr other, Map<Variable,Variable> equivalentVars) {
        // Operands are compared left with left and right with right. The same equivalentVars map
        // is passed to both, so variable pairings recorded while comparing the left side are
        // visible on the right.
        return left.isEquivalent(other.left, equivalentVars) && right.isEquivalent(other.right, equivalentVars);
    }
}
