/*
 * AST node for a catch clause: a single handler expression plus the list of error names it tests
 * against. Its result type is the handler's. Equivalence needs equal name lists and an equivalent
 * handler.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

class CatchClause extends SingleChildExpr {
    /**
     * The list is stored as given. It may be null, which Objects.equals below treats as equal only
     * to another null list.
     */
    private List<QName> nameTests;

    public CatchClause(XQToken payload, Settings.OptionNode settings, AstNode2 catchExpr, List<QName> nameTest) {
        super(payload, settings, catchExpr);
        this.nameTests = nameTest;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof CatchClause) {
            CatchClause o = (CatchClause)other;
            // List equality is order sensitive, so the same names in a different order do not
            // match.
            return Objects.equals(nameTests, o.nameTests) && isEquivalentChild(o, equivalentVars);
        } else {
            return false;
        }
    }

    List<QName> getNameTests() {
        return nameTests;
    }
}
