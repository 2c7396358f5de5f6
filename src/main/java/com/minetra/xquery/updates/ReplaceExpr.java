/*
 * Evaluates both forms of the replace expression, and in each the target operand must yield
 * exactly one node or XUTY0008 is raised. For a value replacement, the second operand becomes at
 * most one text node in the target's document, queued as a ReplaceValueOfModification. For a node
 * replacement, the second operand is expanded into content nodes for the target's document, and
 * the target's parent or owner element is found. A ReplaceModification is then queued. Both forms
 * return an empty result, and the tree changes only when the modification is applied.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.ElementConstructor;
import com.minetra.xDB_10_5_11.TextConstructorExpr;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Implements {@code replace node ... with ...} and {@code replace value of node ... with ...}.
 */
public class ReplaceExpr extends BinaryExpr {

    /**
     * Selects the branch taken in evaluate and the name returned by getElementName.
     */
    private final boolean replaceValue;

    /**
     * @param replaceValue if true, this replace is 'replace value of' otherwise its a 'replace node'
     */
    public ReplaceExpr(ExprInfo exprInfo, XQueryExpr firstOperand, XQueryExpr secondOperand,
                       boolean replaceValue) {
        super(exprInfo, firstOperand, secondOperand);
        this.replaceValue = replaceValue;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean reverseAxis) {
        ResultSequence targetRes = firstOperand.evaluate(context, reverseAxis).checkTypeWithCode(exprInfo, "Target for replace expression", new Object[0], SequenceType.NODE_ONE, false, "XUTY0008");
        final DomNode target = targetRes.nextItem().getDomNode();
        final DomDocument targetDocument = target.getOwnerDomDocument();
        if (replaceValue) {
            ResultSequence contents = secondOperand.evaluate(context, reverseAxis);
            // When toText returns null, the modification gets an empty list rather than a list
            // holding null.
            DomNode node = TextConstructorExpr.toText(targetDocument, contents);
            context.addModification(new ReplaceValueOfFunction.ReplaceValueOfModification(exprInfo, target, node == null ? Collections.emptyList() : Collections.singletonList(node)), exprInfo);
            return new EmptyResult(exprInfo, context);
        } else {
            // use target's document as creation document
            DomDocument backup = context.getCreationDocument();
            try {
                context.getStaticContext().setCreationDocument(targetDocument);
                // The content iterator is given targetDocument and is built before the target kind
                // is checked, so the second operand is evaluated even when the target is then
                // rejected.
                ElementConstructor.ContentIterator contentRes = new ElementConstructor.ContentIterator(context,
                        secondOperand.evaluate(context, reverseAxis).checkType(exprInfo, "Source for replace expression", SequenceType.ITEM_STAR, false), targetDocument, true, true);
                DomNode parent;
                if (target.getNodeType() == Node.DOCUMENT_NODE || target.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                    throw new MinetraXQueryErrorException(exprInfo, "XUTY0008", "Cannot replace a document node");
                } else if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
                    // An attribute target is replaced within its owner element, which is passed to
                    // the modification as the parent.
                    parent = ((DomAttr) target).getOwnerElement();
                } else {
                    parent = target.getParentNode();
                }
                // A target with no parent, such as a newly constructed element or an attribute
                // without an owner, raises XUDY0009.
                if (parent == null) {
                    throw new MinetraXQueryErrorException(exprInfo, "XUDY0009", "The target node of a replace expression does not have a parent property");
                }
                XQueryValue replacement;
                ArrayList<DomNode> contents = new ArrayList<>();
                // All content is drained now, so the modification holds a fixed list and does not
                // evaluate the operand again when it is applied.
                for (replacement = contentRes.nextNode(); replacement != null; replacement = contentRes.nextNode()) {
                    contents.add(replacement.getDomNode());
                }

                context.addModification(new com.minetra.xquery.updates.ReplaceFunction.ReplaceModification(exprInfo, parent, target, contents), exprInfo);
            } finally {
                context.getStaticContext().setCreationDocument(backup);
            }
            return new EmptyResult(exprInfo, context);
        }
    }

    @Override
    public SequenceType getSequenceType() {
        // updating function
        return SequenceType.ITEM_STAR;
    }

    @Override
    public String getElementName() {
        return replaceValue ? "replace-value-of" : "replace";
    }
}
