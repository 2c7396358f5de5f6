/*
 * Evaluates a rename expression without changing the tree. The first operand must yield exactly
 * one node. The second operand becomes a QName resolved against the namespace scope captured at
 * construction. The pair is queued on the context as a RenameToFn.RenameModification, and the
 * expression returns an empty result; the rename itself happens only when the queued modifications
 * are applied.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.constructors.ConstructorExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.types.XQueryQNameValue;

public class RenameExpr extends BinaryExpr {
    private final NamespaceTable.Scope scope;

    public RenameExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2, NamespaceTable.Scope scope) {
        super(info, e1, e2);
        this.scope = scope;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        XQueryResult targetRes = expr1.createResult(context, ordered).assertType(info, "Target for rename expression", SequenceType.NODE_ONE, false);
        DomNode target = targetRes.getNext().asNode();

        // The stored scope supplies the in-scope namespace bindings used to resolve a prefixed
        // name from the second operand.
        XQueryQNameValue qname = ConstructorExpr.getQNameForConstructor(info, expr2.createResult(context, ordered), scope, true);

        context.addModification(new RenameToFn.RenameModification(info, target, qname), info);
        return new EmptyResult(info, context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public String getElementName() {
        return "rename";
    }
}
