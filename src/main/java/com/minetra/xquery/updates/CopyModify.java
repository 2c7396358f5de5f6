/*
 * Evaluates a copy-modify-return expression: each copy source is evaluated to exactly one node,
 * deep-copied into its own fresh temporary document and bound to its variable, then the modify
 * clause runs with its pending modifications captured in a private list. Those modifications are
 * sorted and applied at once, without revalidation, and they may target only nodes owned by the
 * temporary documents. The return clause is then evaluated against the same variable bindings, so
 * it sees the modified copies. The schema flags computed at the start of evaluate are read by
 * importSource, so they must be set before any source is imported.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xDB_10_5_13.SchemaTypeUtil;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryNode;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.context.VariableBinding;
import com.minetra.xquery.parser.VariableDecl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Represents the "copy ... modify ... return ..." expression
 *
 */
public class CopyModify extends XQueryExpr {

    /**
     * Representation of one "copy $var := gf:expr()" statement
     *
     */
    public static final class CopySource implements XQueryNode {
        /**
         * Evaluated once per copy clause; it must yield exactly one node or evaluation fails with
         * XUTY0013.
         */
        private final XQueryExpr sourceExpr;
        /**
         * Set after construction; a source whose variable stays null is skipped during evaluation,
         * so it is neither evaluated nor copied.
         */
        private VariableDecl variable;

        /**
         * @param source Expression that selects the source document to be copied
         */
        public CopySource(final XQueryExpr source) {
            sourceExpr = source;
        }

        public void setVariable(final VariableDecl variable) {
            this.variable = variable;
        }

        @Override
        public void addAttributes(final ExprVisitor.Attributes fs) {
            fs.addAttribute("variable", variable);
        }

        @Override
        public String getElementName() {
            return "copy-source";
        }

        @Override
        public void visitChildren(final ExprVisitor visitor) {
            visitor.visit(sourceExpr);
        }

    }

    private XQueryExpr modifyExpr;
    private XQueryExpr returnExpr;
    private List<CopySource> sources = new ArrayList<CopySource>(1);
    /**
     * Recomputed at the start of each evaluate call and read by importSource; true only when a
     * static context exists and is schema aware.
     */
    private boolean checkTypes;
    /**
     * Implies checkTypes; when both are set, importSource copies the schema type of a non-document
     * source onto its copy.
     */
    private boolean checkNamespaces;

    /**
     * @param info Stack trace info
     */
    public CopyModify(final ExprInfo info) {
        super(info);
    }

    /**
     * @param list the copy sources
     */
    public void setSources(List<CopySource> list) {
        sources = list;
    }

    /**
     * Set the modify expression
     *
     * @param modifyExpr the modify expression
     */
    public void setModifyExpr(final XQueryExpr modifyExpr) {
        this.modifyExpr = modifyExpr;
    }

    /**
     * Set the return expression
     *
     * @param returnExpr the return expression
     */
    public void setReturnExpr(final XQueryExpr returnExpr) {
        this.returnExpr = returnExpr;
    }

    @Override
    public ResultSequence evaluate(final ExprContext context, final boolean docOrder) {
        ExprContext newContext = context;
        // Documents the modify clause may change; if no source binds a variable this set stays
        // empty and any modification fails with XUDY0014 in applyUpdates.
        final HashSet<DomDocument> targetDocs = new HashSet<DomDocument>(2);
        ExprContext currentContext = context;
        checkTypes = context.getStaticContext() != null && context.getStaticContext().isSchemaAware();
        checkNamespaces = checkTypes && (context.getStaticContext() != null && context.getStaticContext().getInheritNamespaces());
        for (final CopySource source : sources) {
            if (source.variable != null) {
                final DomDocument targetDocument = context.getSession().getTemporaryDOMImplementation().createEmptyDocument();
                // Evaluated in currentContext, so a later copy clause can refer to variables bound
                // by earlier ones.
                final ResultSequence sourceResult = source.sourceExpr.evaluate(currentContext, docOrder)
                        .checkType(source.sourceExpr.getExprInfo(), "input to copy expression", new Object[0],
                                SequenceType.NODE_ONE, false, "XUTY0013");

                final DomNode sourceNode = importSource(targetDocument, sourceResult);
                final VariableBinding binding = new VariableBinding(sourceNode);
                // Each binding goes into a fresh variable clone, leaving the caller's context
                // unchanged; with two sources the second clone is made from the first, so the
                // modify and return clauses see both variables.
                newContext = currentContext.getVarClone();
                newContext.setVar(source.variable, binding);
                targetDocs.add(targetDocument);
                currentContext = newContext;
            }
        }

        List<Modification> list = new ArrayList<Modification>();
        try {
            // The swap installs the empty list and hands back the outer one, so modifications made
            // by the modify clause are collected on their own and not mixed with the enclosing
            // query's pending updates.
            list = context.swapModificationList(list);
            final ResultSequence sequence = modifyExpr.evaluate(newContext, docOrder);
            // Drains the result so that every updating subexpression runs and records its
            // modification; the items themselves are discarded.
            while (sequence.nextItem() != null)
                ;
        } catch (final Throwable t) {
            // Reinstalls the outer list before rethrowing, so an error leaves the enclosing
            // context with its own pending list.
            context.swapModificationList(list);
            throw t;
        }
        // The second swap restores the outer list and returns the collected modifications.
        list = context.swapModificationList(list);

        // Applied immediately rather than deferred, restricted to the temporary copies and without
        // revalidation.
        PendingUpdates.applyUpdates(exprInfo, list, MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP, targetDocs);

        return returnExpr.evaluate(newContext, docOrder);
    }

    private DomNode importSource(final DomDocument targetDocument, final ResultSequence sourceRes) {
        // The result was type-checked as exactly one node, so the first item is read directly.
        final DomNode sourceNode = sourceRes.nextItem().getNode();
        // A document node is not copied as a whole: its children are imported into the temporary
        // document, and the temporary document itself becomes the variable's value.
        if (sourceNode.getNodeType() == Node.DOCUMENT_NODE) {
            for (final DomNode childNode : sourceNode.getChildren()) {
                final DomNode importedNode = targetDocument.importNode(childNode, true);
                targetDocument.addChild(importedNode);
            }
            return targetDocument;
        }
        final DomNode importedNode = targetDocument.importNodeCopy(sourceNode, true, true);
        if (checkTypes && checkNamespaces) {
            SchemaTypeUtil.copyType(sourceNode, importedNode);
        }
        return importedNode;
    }

    @Override
    public SequenceType getStaticType() {
        // The expression returns whatever the return clause returns.
        return returnExpr.getStaticType();
    }

    @Override
    public void visitChildren(final ExprVisitor visitor) {
        super.visitChildren(visitor);
        for (final CopySource source : sources) {
            visitor.visit(source);
        }
        visitor.visit(modifyExpr);
        visitor.visit(returnExpr);
    }

    @Override
    public String getElementName() {
        return "copy-modify";
    }

}
