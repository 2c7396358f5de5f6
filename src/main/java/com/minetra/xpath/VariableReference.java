package com.minetra.xpath;

/**
 * Represents a $ reference.
 */
public class VariableReference extends XPathEvaluator {
    /**
     * Cached after the first lookup; transient, so it is looked up again after deserialization.
     */
    private transient XPathResult binding;

    private QName varName;

    /**
     * Constructor.
     */
    public VariableReference(QName name) {
    	varName = name;
        binding = null;
    }

    /**
     * This method performs basic initialization.
     * Specifies the <code>binding</code> and sets the <code>type</code> of
     * this <code>VariableReference</code>.
     * @exception XPathException 
     * thrown whenever something is wrong with the variable binding.
     */
    public void setVariable() {
    	binding = context.getVariableBindingValue(varName.getExpandedName());
    	if (binding == null) {
    		throw new XPathException(5, "UNBOUND VARIABLE USED", varName.getExpandedName());
    	}
    	setType(binding.getType());
    }

    /**
     * Evaluate method for <code>VariableReference</code>.
     * @return the XPathResult for this <code>VariableReference</code>.
     */
    public XPathResult go() {
    	// The lookup happens once per instance, so a binding changed in the context later is not
    	// seen here.
    	if (binding == null) {
    		setVariable();
    	}
        return binding;
    }
}
