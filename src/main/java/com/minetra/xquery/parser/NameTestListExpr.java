package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Represents a list of QName tests together with one child expression. Its result type is taken
 * from the child. Equivalence needs equal name lists and an equivalent child.
 */
class NameTestListExpr extends SingleChildExpr
{
    /**
     * Stored as given, with no copy; getNameTests returns this same list, so callers share it.
     */
    private List<QName> nameTests;

    public NameTestListExpr(XQToken payload, Settings.OptionNode settings, AstNode catchExpr, List<QName> nameTest)
    {
        super(payload, settings, catchExpr);
        nameTests= nameTest;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        // The result type is read from the child each time, so a replaced child changes it.
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof NameTestListExpr)
        {
            final NameTestListExpr otherList = (NameTestListExpr) other;
            // Both the name lists and the child are compared.
            return Objects.equals(nameTests, otherList.nameTests)
                && isEquivalentChild(otherList, equivalentVars);
        }
        return false;
    }

    List<QName> getNameTests()
    {
        return nameTests;
    }

    /**
     * Replaces the list without touching the child or any parent links.
     */
    void setNameTests(List<QName> nameTest)
    {
        nameTests = nameTest;
    }
}
