/*
 * AST node for a computed processing-instruction constructor: the name and content expression are
 * kept by NamedNodeConstructorAST, visitors are sent to visitProcessingInstructionConstructor, and
 * the result type is built from the node's name.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class ProcessingInstructionConstructorAST extends NamedNodeConstructorAST {

    ProcessingInstructionConstructorAST(XQToken payload, Settings.OptionNode settings, XQueryAST expr, QName name) {
        super(payload, settings, expr, name);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitProcessingInstructionConstructor(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.create((short) 7, name, (short) 350, (short) 0);
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        // Only another processing-instruction constructor can match; the comparison of name and
        // expression is then left to constructorMatches, using the same variable map.
        if (other instanceof ProcessingInstructionConstructorAST) {
            ProcessingInstructionConstructorAST o = (ProcessingInstructionConstructorAST) other;
            return super.constructorMatches(o, equivalentVars);
        } else {
            return false;
        }
    }
}
