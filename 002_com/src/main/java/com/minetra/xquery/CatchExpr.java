/*
 * Holds one catch clause: a list of error name tests and the expression to run when the clause
 * applies. Evaluation and static type come straight from the catch body; the name tests are not
 * read here and are only exposed through the package-private getter.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

import java.util.List;

import javax.xml.namespace.QName;

public class CatchExpr extends XQueryExpr {
    private final List<QName> nameTests;
    private final XQueryExpr catchExpr;

    public CatchExpr(final ExprInfo info, final List<QName> nameTests, final XQueryExpr catchExpr) {
        super(info);
        this.nameTests = nameTests;
        this.catchExpr = catchExpr;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return catchExpr.createResult(context, ordered);
    }

    @Override
    public SequenceType getType() {
        return catchExpr.getType();
    }

    List<QName> getNameTests() {
        return nameTests;
    }

    @Override
    public String getElementName() {
        return "catch";
    }
}
