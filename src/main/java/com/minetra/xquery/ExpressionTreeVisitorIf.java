package com.minetra.xquery;

public interface ExpressionTreeVisitorIf {
    /**
     * The implementation here emits an element for etv, then recurses through traverseSubtree. A
     * null etv is ignored.
     */
    public void accept(ExpressionTreeVisitable etv);

    /** Interface used by ExpressionTreeVisitable to add attributes to the XML representation of the visited object */
    public static interface AttributeTarget{
        /** adds an 'toString' of the value as attribute to the DOM representation of the visitable */
        public void addAttribute(String name, Object value);
    }
}
