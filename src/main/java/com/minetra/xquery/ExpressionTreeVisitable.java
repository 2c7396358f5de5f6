package com.minetra.xquery;

public interface ExpressionTreeVisitable {
    /** Add attributes that are relevant for debugging of the element
     *  called via {@link com.minetra.xquery.ExpressionTreeVisitorIf.AttributeTarget#addAttribute(String, Object)} */
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor);

    /**
     * The visitor calls this after addAttributes, while this node's element is current. Children
     * accepted here therefore become its child elements.
     */
    public void traverseSubtree(ExpressionTreeVisitorIf visitor);

	/**
	 * This name becomes the element name in the plan document.
	 */
	public String getElementName();
}
