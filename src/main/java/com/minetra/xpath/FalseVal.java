package com.minetra.xpath;

/** Boolean value False */
public class FalseVal extends XPathEvaluator
{
    /**
     * Constructor
     */
    public FalseVal()
    {
        super();
    }


    /**
     * Evaluate expression
     */
    public XPathResult go()
    {
        // Ignores the context; each call returns a new result object.
        return new XPathBooleanResult(false);
    }

}
