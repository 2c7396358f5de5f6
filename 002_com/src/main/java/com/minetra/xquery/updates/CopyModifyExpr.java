package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitable;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.UnitBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Evaluates copy/modify/return. Each copy source is imported into its own temporary document, and
 * the modify expression changes only those documents. The return expression is evaluated after the
 * changes are applied.
 */
public class CopyModifyExpr extends XQueryExpr {
    private final List<CopySource> sources = new ArrayList<CopySource>(1);
    private XQueryExpr returnExpr;
    private XQueryExpr modifyExpr;

    public CopyModifyExpr(ExprInfo info) {
        super(info);
    }

    public void addCopySource(XQueryExpr source, Variable variable) {
        sources.add(new CopySource(source, variable));
    }

    public void setModifyExpr(XQueryExpr modifyExpr) {
        this.modifyExpr = modifyExpr;
    }

    public void setReturnExpr(XQueryExpr returnClause) {
        this.returnExpr = returnClause;
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        // Copy variables are bound only in this clone, so they are visible to modify and return
        // but not to the caller. Sources are evaluated in the original context, so one source
        // cannot see another source's copy variable.
        final XQueryContext newContext = context.getVarClone();

        HashSet<DomDocument> targetDocs = new HashSet<DomDocument>(2);
        for (CopySource source : sources) {
            // A source without a variable is skipped entirely and never evaluated.
            if (source.variable != null) {
                final DomDocument targetDocument = context.getSession().getTemporaryDOMImplementation().createDocument();
                // The source must be exactly one node, otherwise XUTY0013 is raised.
                XQueryResult sourceResult = source.source.createResult(context, ordered).
                        assertType(source.source.getInfo(), "input to copy expression", new Object[0], SequenceType.NODE_ONE, false, "XUTY0013");
                final DomNode node = copyInto(targetDocument, sourceResult);

                UnitBinding binding = new UnitBinding(node);
                newContext.setVar(source.variable, binding);

                // Only these temporary documents are passed to applyModifications below.
                targetDocs.add(targetDocument);
            }
        }

        List<Modification> list = new ArrayList<Modification>();
        try {
            // Swapping in a fresh list collects the modify expression's updates apart from the
            // caller's pending list. The finally block restores the caller's list even when
            // evaluation throws.
            list = context.swapModificationList(list);
            XQueryResult result = modifyExpr.createResult(newContext, ordered);
            // drain the modify expression so that all its modifications are collected
            while (result.getNext() != null) {
            }
        } finally {
            list = context.swapModificationList(list);
        }

        // The modifications are applied before the return expression runs, so it sees the modified
        // copies. Revalidation is skipped.
        Modifier.applyModifications(info, list, MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP, targetDocs);

        return returnExpr.createResult(newContext, ordered);
    }

    private DomNode copyInto(DomDocument targetDocument, XQueryResult sourceRes) {
        final XQueryValueIf sourceValue;
        sourceValue = sourceRes.getNext();
        final DomNode node = sourceValue.asNode();
        // For a document node, its children are imported into the temporary document, and the
        // variable binds to that document. Any other node is imported, and the imported node
        // itself is returned.
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            for (DomNode childNode : node.getChildren()) {
                DomNode importedNode = targetDocument.importNode(childNode, true);
                targetDocument.appendChild(importedNode);
            }
            return targetDocument;
        } else {
            return targetDocument.importNode(node, true, true);
        }
    }

    public SequenceType getType() {
        return returnExpr.getType();
    }

    private final static class CopySource implements ExpressionTreeVisitable {
        private final XQueryExpr source;
        private final Variable variable;

        private CopySource(XQueryExpr source, Variable variable) {
            this.source = source;
            this.variable = variable;
        }

        public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
            visitor.addAttribute("variable", variable);
        }

        public String getElementName() {
            return "copy-source";
        }

        public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
            visitor.accept(source);
        }

    }

    @Override
    public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
        super.traverseSubtree(visitor);
        for (CopySource source : sources) {
            visitor.accept(source);
        }
        visitor.accept(modifyExpr);
        visitor.accept(returnExpr);
    }

    public String getElementName() {
        return "copy-modify";
    }
}
