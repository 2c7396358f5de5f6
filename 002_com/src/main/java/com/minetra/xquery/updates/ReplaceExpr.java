/*
 * Queues one of two updates for a single target node, chosen by the valueOf flag; nothing changes
 * until the context's modifications are applied. For replace-value-of, the second operand becomes
 * one text node, or none, built in the target's own document. For replace-node, the second operand
 * is turned into element content created in the target's document. The target's parent is then
 * found, and the target is queued together with its parent and the list of replacement nodes.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.constructors.ElementConstrExpr;
import com.minetra.xquery.constructors.TextConstructorExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Collections;

public class ReplaceExpr extends BinaryExpr {
    private final boolean valueOf;

    public ReplaceExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2, boolean valueOf) {
        super(info, e1, e2);
        this.valueOf = valueOf;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        // XUTY0008 is passed as the error code for a target that is not exactly one node.
        XQueryResult targetRes = expr1.createResult(context, ordered).assertType(info, "Target for replace expression", new Object[0], SequenceType.NODE_ONE, false, "XUTY0008");
        DomNode target = targetRes.getNext().asNode();
        DomDocument targetDocument = target.getOwnerDomDocument();

        if (valueOf) {
            DomNode node = TextConstructorExpr.getTextNodeValue(targetDocument, expr2.createResult(context, ordered));
            // When no text node is produced, an empty list is queued instead of a list holding
            // null.
            context.addModification(new ReplaceValueFn.ReplaceValueModification(info, target, node == null ? Collections.<DomNode>emptyList() : Collections.singletonList(node)), info);

            return new EmptyResult(info, context);
        } else {
            // The creation document is switched to the target's document so that constructed
            // content is built there. The finally block restores the previous one even when an
            // error is thrown.
            DomDocument backup = context.getCreationDocument();
            try {
                context.getStaticContext().setCreationDocument(targetDocument);
                ElementConstrExpr.ElementContentResult contentRes = new ElementConstrExpr.ElementContentResult(context, expr2.createResult(context, ordered)
                        .assertType(info, "Source for replace expression", SequenceType.ITEM_STAR, false), targetDocument, true);

                if (target.getNodeType() == DomNode.DOCUMENT_NODE || target.getNodeType() == DomNode.DOCUMENT_FRAGMENT_NODE) {
                    throw new MinetraXQueryErrorException(info, "XUTY0008", "Cannot replace a document node");
                }

                DomNode parent;
                // For an attribute, the owner element stands in as the parent; other nodes use
                // their XQuery parent, and a null result from either raises XUDY0009.
                if (target.getNodeType() == DomNode.ATTRIBUTE_NODE) {
                    parent = ((DomAttr) target).getOwnerElement();
                } else {
                    parent = target.getXQueryParentNode();
                }
                if (parent == null) {
                    throw new MinetraXQueryErrorException(info, "XUDY0009", "The target node of a replace expression does not have a parent property");
                }

                // The content is read fully inside the try block, while the creation document
                // still points at the target's document, so every replacement node is built there.
                ArrayList<DomNode> contents = new ArrayList<DomNode>();
                XQueryValueIf replacement = contentRes.getNext();
                while (replacement != null) {
                    contents.add(replacement.asNode());
                    replacement = contentRes.getNext();
                }
                context.addModification(new ReplaceNodeFn.ReplaceNodeModification(info, parent, target, contents), info);
            } finally {
                context.getStaticContext().setCreationDocument(backup);
            }
            return new EmptyResult(info, context);
        }
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public String getElementName() {
        return valueOf ? "replace-value-of" : "replace";
    }
}
