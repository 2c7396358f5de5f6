/*
 * Evaluates an insert expression: the target must be exactly one node, the content expression is
 * evaluated while the target's document is set as the creation document, and the resulting content
 * nodes are collected and recorded as a single pending insert modification. Checking the target's
 * kind and performing the insertion happen in InsertFn.InsertModification.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.xDB_10_5_11.ElementConstructor;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;

/**
 * Represents the insert [node ::=attribute(*) | node(*)]+ (into | before | after) node expression.
 *
 */
public class InsertExpr extends BinaryExpr {

    /**
     * Kept as given; InsertModification turns into-as-first into a before insertion at the first
     * child.
     */
    private final InsertFn.InsertionType insertionType;

    /**
     * @param info Stackinfo for error messages
     * @param type type of insertion
     * @param anchor Target node for insertion
     * @param newNodes Value returning expression of nodes to insert
     */
    public InsertExpr(final ExprInfo info, final InsertFn.InsertionType type, final XQueryExpr anchor, final XQueryExpr newNodes) {
        super(info, anchor, newNodes);

        insertionType = type;
    }

    @Override
    public ResultSequence evaluate(final QueryContext2 context, final boolean docOrder) {
        final ResultSequence anchorRes = firstOperand.evaluate(context, docOrder)
                .checkTypeWithCode(exprInfo, "Target for insert expression", new Object[0], SequenceType.NODE_ONE, false, "XUTY0005");
        // The type check guarantees exactly one item here.
        final DomNode targetNode = anchorRes.nextItem().getDomNode();
        final DomDocument domDoc = targetNode.getOwnerDomDocument();

        // Saved so the previous creation document can be put back in the finally block, even if
        // content evaluation fails.
        final DomDocument backup = context.getCreationDocument();
        final ArrayList<DomNode> list = new ArrayList<DomNode>();
        try {
            // The target's document is the creation document only while the content is evaluated
            // and converted.
            context.getStaticContext().setCreationDocument(domDoc);
            final ResultSequence exprContent = secondOperand.evaluate(context, docOrder);

            final ElementConstructor.ContentIterator exprContentRes = new ElementConstructor.ContentIterator(context,
                    exprContent, domDoc, true, true);
            // Content nodes are pulled one by one until the iterator returns null.
            for (DomNode node = exprContentRes.nextNode(); node != null; node = exprContentRes.nextNode()) {
                list.add(node);
            }
        } finally {
            context.getStaticContext().setCreationDocument(backup);
        }
        // The context is passed so the modification snapshots its type-preservation and namespace
        // settings now, not at apply time.
        context.addModification(new InsertFn.InsertModification(exprInfo, insertionType, targetNode, list, context), exprInfo);

        return new EmptyResult(exprInfo, context);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.EMPTY_SEQUENCE;
    }

    @Override
    public String getElementName() {
        return "insert";
    }
}
