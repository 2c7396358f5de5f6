/*
 * Represents a replace expression as a binary node with two operands and a flag that picks between
 * two replace forms. Visitors dispatch to visitReplace, and the result type is always any sequence
 * of items.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ReplaceAST extends BinaryAST {
    boolean valueReplace;

    ReplaceAST(XQToken payload, Settings.OptionNode settings, XQueryAST lefthand, XQueryAST righthand, boolean valueReplace) {
        super(payload, settings, lefthand, righthand);
        this.valueReplace = valueReplace;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitReplace(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ReplaceAST) {
            ReplaceAST o = (ReplaceAST) other;
            // Two replace nodes match only when their flags agree and both operand pairs match
            // under the shared variable mapping.
            return this.valueReplace == o.valueReplace && super.sidesMatch(o, equivalentVars);
        }
        return false;
    }
}
