/*
 * Holds the parts of a transform expression, which evaluate runs in order. It binds each copy
 * variable to a fresh copy, runs the modify part against a private modification list, applies that
 * list limited to the copied documents, and evaluates the return part in the same variable scope.
 * modifyExpr and returnExpr start as null and evaluate dereferences both, so their setters must be
 * called before evaluation. visitChildren gives sources, modify and return to a plan visitor in
 * that order.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Evaluates copy/modify/return. Each copy source is imported into its own temporary document, and
 * the modify expression changes only those documents. The return expression is evaluated after the
 * changes are applied.
 */
public class ModifyExpr extends XQueryExpr {
    /**
     * Starts empty with room for one source. setCopySources replaces it with the caller's list
     * rather than copying it.
     */
    private List<CopySource> sources = new ArrayList<CopySource>(1);
    private XQueryExpr returnExpr;
    private XQueryExpr modifyExpr;

    public ModifyExpr(ExprInfo info) {
        super(info);
    }

    public void setCopySources(List<CopySource> copySources) {
        this.sources = copySources;
    }

    public void setModification(XQueryExpr modifyExpr) {
        this.modifyExpr = modifyExpr;
    }

    public void setReturnExpr(XQueryExpr returnClause) {
        this.returnExpr = returnClause;
    }

    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        // Copy variables are bound only in this clone, so they are visible to modify and return
        // but not to the caller. Sources are evaluated in the clone, so a later source sees the
        // copy variables bound before it.
        final QueryContext2 newContext = context.getVarClone();

        // These documents are passed as allowedDocs below, so a modify clause that touches any
        // node outside these copies fails with XUDY0014.
        HashSet<DomDocument> targetDocs = new HashSet<DomDocument>(2);
        for (CopySource source : sources) {
            // A source without a variable is skipped entirely and never evaluated.
            if (source.variable != null) {
                // Each source gets its own temporary document, created from the original context's
                // session.
                final DomDocument targetDocument = context.getSession().createTemporaryDocument();
                // The source must be exactly one node, otherwise XUTY0013 is raised.
                ResultSequence sourceResult = source.source.evaluate(newContext, ordered).
                        checkTypeWithCode(source.source.getExprInfo(), "input to copy expression", new Object[0], SequenceType.NODE_ONE, false, "XUTY0013");
                final DomNode node = copyInto(targetDocument, sourceResult);

                // The copy is bound as a one-item constant sequence.
                ConstantValueSequence binding = new ConstantValueSequence(node);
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
            // It is evaluated in newContext so that the copy variables are visible.
            ResultSequence result = modifyExpr.evaluate(newContext, ordered);
            // drain the modify expression so that all its modifications are collected
            while (result.nextItem() != null) {
            }
        } finally {
            // The second swap returns the collected modifications and puts the caller's list back.
            list = context.swapModificationList(list);
        }

        // The modifications are applied before the return expression runs, so it sees the modified
        // copies. Revalidation is skipped.
        ModificationTracker.applyModifications(exprInfo, list, MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP, targetDocs);

        return returnExpr.evaluate(newContext, ordered);
    }

    private DomNode copyInto(DomDocument targetDocument, ResultSequence sourceRes) {
        final XQueryValue sourceValue;
        // Only the first item is read, after checkTypeWithCode has required exactly one node.
        sourceValue = sourceRes.nextItem();
        final DomNode node = sourceValue.getDomNode();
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
            // A non-document node is imported with the three-argument importNode and returned
            // without being appended to the temporary document.
            return targetDocument.importNode(node, true, true);
        }
    }

    public SequenceType getSequenceType() {
        // The expression's type is the type of the return part.
        return returnExpr.getSequenceType();
    }

    public final static class CopySource implements PlanVisitable {
        private final XQueryExpr source;
        /**
         * Set after construction. While it is null, evaluate skips this source.
         */
        private Variable variable;

        public CopySource(XQueryExpr source) {
            this.source = source;
        }

        public void setVariable(Variable variable) {
            this.variable = variable;
        }

        public void visitAttributes(PlanVisitor.AttributeSink visitor) {
            visitor.setAttribute("variable", variable);
        }

        public String getElementName() {
            return "copy-source";
        }

        public void visitChildren(PlanVisitor visitor) {
            visitor.visit(source);
        }

    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        for (CopySource source : sources) {
            visitor.visit(source);
        }
        // Sources are visited first, then modify, then return, matching the order of evaluation.
        visitor.visit(modifyExpr);
        visitor.visit(returnExpr);
    }

    public String getElementName() {
        return "copy-modify";
    }
}
