/*
 * Holds a schema type string and creates models. Each call to createAS takes namespace awareness
 * and a schema type.
 */
package org.w3c.dom.as;

/**
 * DOM implementation that creates abstract schema models of its schema type.
 */
public interface DOMImplementationAS
{
    public String getSchemaType();
    public void setSchemaType(String schemaType);

    public ASModel createAS(boolean isNamespaceAware, String schemaType);
}
