/*
 * Base of all schema objects, giving each one a settable name. Subtypes add their own properties.
 */
package org.w3c.dom.as;

/**
 * Any object of an abstract schema: a model, a declaration or a content model. The
 * implementations pass their kind as a code: 1 element declaration, 2 attribute declaration,
 * 3 notation declaration, 4 entity declaration, 5 content model, 6 model.
 */
public interface ASObject
{
    public String getObjectName();
    public void setObjectName(String objectName);
}
