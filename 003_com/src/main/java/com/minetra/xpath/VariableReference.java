package com.minetra.xpath;

/**
 * An XPath variable reference.
 * Implemented by delay loading the value of the variable the first time the expression is evaluated.
 */
public class VariableReference extends XPathExpressionBase {
    /**
     * Looked up once and kept; later changes to the variable in the context are not seen by this
     * reference.
     */
    private transient XPathObject value;//holds the variable value at runtime
    private QName2 varName;//holds the name of this variable

    public VariableReference(QName2 qname) {
        varName = qname;
        value = null;
    }

    public void bindVariable() {
        // A missing variable fails with code 5; otherwise this expression takes the variable's
        // type.
        value = context.lookupVariable(varName.getExpandedName());
        if (value == null) {
            throw new XPathException(5,
                    "UNBOUND VARIABLE USED", varName.getExpandedName());
        } else {
            setType(value.getType());
        }
    }

    @Override
    public XPathObject evaluate() {
        if (value == null) {
            bindVariable();
        }
        return value;
    }
}
