package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

/** AST for element constructor sub expression */
class ElementConstructorAST extends NamedNodeConstructorAST {

    /** Create a new element constructor sub expression
     * @param str string representation of this element constructor
     * @param settings current static settings
     * @param name name of the element to construct
     * @param content expression containing the contents of the element to construct
     */
    ElementConstructorAST(XQToken str, Settings.OptionNode settings, QName name, XQueryAST content) {
        // The superclass takes content before name, the reverse of this constructor's parameter
        // order.
        super(str, settings, content, name);
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitElementConstructor(this, arg);
    }

    /**
     * The result type is built from name, so it differs per constructed element; the other
     * arguments are the same for every element constructor.
     */
    @Override
    SequenceType getResultType() {
        // Sequence type of the constructed element with the given name
        return SequenceType.create((short) 1, name, (short) 350, (short) 0);
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        if (ast instanceof ElementConstructorAST) {
            ElementConstructorAST optAST = (ElementConstructorAST) ast;
            // instanceof also accepts subclasses; the comparison itself is delegated to
            // constructorMatches.
            return super.constructorMatches(optAST, equivalentVars);
        }
        return false;
    }
}
