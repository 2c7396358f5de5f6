package com.minetra.xquery;

import com.minetra.xquery.context.QueryContext2;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Very simple XPathExpr that simply contains the enclosed expression and the list of qnames to catch.
 */
public class CatchExpr extends XQueryExpr
{
    private final List<QName> nameTests;
    private final XQueryExpr catchExpr;

    /**
     * Base constructor
     * @param info Information about the xpath expr
     * @param nameTests List of nametests, may be empty
     * @param catchExpr Enclosed catch expression
     */
    public CatchExpr(ExprInfo info, List<QName> nameTests, XQueryExpr catchExpr)
    {
        super(info);
        this.nameTests = nameTests;
        this.catchExpr = catchExpr;
    }

    /**
     * This class does no error matching itself. It only evaluates the enclosed expression and
     * exposes the name tests through getNameTests.
     */
    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean preserveOrder)
    {
        return catchExpr.evaluate(context, preserveOrder);
    }

    @Override
    public SequenceType getSequenceType()
    {
        return catchExpr.getSequenceType();
    }

    /**
     * Returns the name tests
     * @return list of qnames
     */
    List<QName> getNameTests()
    {
        // The list is returned as it was passed in, and it may be empty.
        return nameTests;
    }

    @Override
    public String getElementName()
    {
        return "catch";
    }
}
