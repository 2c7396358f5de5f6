/*
 * Evaluates a rename expression in three steps. The first operand must yield exactly one node, and
 * the second yields the new name, which is resolved to a QName using the expression's prefix
 * scope. Before a RenameModification is queued, the QName's prefix is checked against that scope
 * and, if it is unbound, bound to the QName's URI. The expression only records the change and
 * returns an empty result.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.NamedConstructor;
import com.minetra.xDB_10_5_11.QNameValue;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2;

import org.w3c.dom.Node;

/**
 * Implements the {@code rename node ... as ...} expression.
 */
public class RenameExpr extends BinaryExpr {

    /**
     * Prefix scope from the constructor; when it is null, the prefix check and binding below are
     * skipped.
     */
    private final NamespaceContext2.PrefixScope namespaceScope;

    public RenameExpr(ExprInfo exprInfo, XQueryExpr firstOperand, XQueryExpr secondOperand, NamespaceContext2.PrefixScope namespaceScope) {
        super(exprInfo, firstOperand, secondOperand);
        this.namespaceScope = namespaceScope;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean reverseAxis) {
        ResultSequence targetRes = firstOperand.evaluate(context, reverseAxis).checkType(exprInfo, "Target for rename expression", SequenceType.NODE_ONE, false);
        DomNode target = targetRes.nextItem().getDomNode();
        ResultSequence nameRes = secondOperand.evaluate(context, reverseAxis);
        // The last argument is true only when the target is an element node.
        QNameValue qname = NamedConstructor.evaluateName(exprInfo, nameRes, namespaceScope, target.getNodeType() == Node.ELEMENT_NODE);
        String prefix = qname.getPrefix();
        String uri = qname.getURI();
        // Only a prefixed name with a non-empty URI is checked. For example, renaming to p:x in
        // namespace urn:a while p resolves to urn:b raises XUDY0023. If p resolves to the empty
        // string, p is bound to urn:a in this scope instead.
        if (prefix != null && uri != null && uri.length() != 0 && namespaceScope != null) {
            String usedNamespace = namespaceScope.resolvePrefix(prefix);
            if (!"".equals(usedNamespace)) {
                if (!usedNamespace.equals(uri)) {
                    throw new MinetraXQueryErrorException(exprInfo, "XUDY0023", "Prefix " + prefix + " is bound to namespace " + usedNamespace);
                }
            } else {
                namespaceScope.addBinding(prefix, uri);
            }
        }
        context.addModification(new RenameFunction.RenameModification(exprInfo, target, qname), exprInfo);
        return new EmptyResult(exprInfo, context);
    }

    @Override
    public SequenceType getSequenceType() {
        // updating function
        return SequenceType.ITEM_STAR;
    }

    @Override
    public String getElementName() {
        return "rename";
    }
}
