/*
 * One catch branch of a try/catch expression: it holds the error-name tests that decide when it
 * applies and the handler expression. The clause does no matching itself; getNameTests exposes the
 * names for whoever selects the branch, and evaluating the clause simply evaluates the handler.
 */
package com.minetra.xquery;

import java.util.List;

import javax.xml.namespace.QName;

import com.minetra.xquery.context.QueryContext2;

public class CatchClause extends XQueryExpr {
    private final List<QName> nameTests;
    private final XQueryExpr catchExpr;

    public CatchClause(final ExprInfo info, final List<QName> nameTests, final XQueryExpr catchExpr) {
        super(info);
        this.nameTests = nameTests;
        this.catchExpr = catchExpr;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return catchExpr.evaluate(context, ordered);
    }

    @Override
    public SequenceType getSequenceType() {
        // The clause's static type is the handler's alone.
        return catchExpr.getSequenceType();
    }

    List<QName> getNameTests() {
        return nameTests;
    }

    @Override
    public String getElementName() {
        return "catch";
    }

}
