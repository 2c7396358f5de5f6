package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/** AST for <code>except</code> sub expressions */
class ExceptAST extends BinaryAST {

    /** Create new <code>except</code> sub expression
     * @param str string representation of this <code>except</code> expression
     * @param settings - current static settings
     * @param lefthand of the <code>except</code>
     * @param righthand of the <code>except</code>
     */
    ExceptAST(XQToken str, Settings.OptionNode settings, XQueryAST lefthand, XQueryAST righthand) {
        super(str, settings, lefthand, righthand);
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitExcept(this, arg);
    }

    /**
     * The result is not narrowed from the operand types; any sequence type is reported.
     */
    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        // except is not commutative, so left and right operands keep their roles; the comparison
        // is delegated to sidesMatch.
        if (ast instanceof ExceptAST) {
            ExceptAST optAST = (ExceptAST) ast;
            return super.sidesMatch(optAST, equivalentVars);
        }
        return false;
    }
}
