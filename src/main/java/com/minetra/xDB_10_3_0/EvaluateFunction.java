/*
 * Runs a query string built at run time and returns its results as a lazy sequence. The first
 * argument supplies the query text. Any further arguments alternate between an external variable
 * name and its value, and each pair is bound on the new query before it runs. The query is
 * compiled, configured and executed inside the EvaluateIterator constructor, so this happens as
 * soon as evaluate is called, and only the reading of results is deferred.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

public class EvaluateFunction implements BuiltinFunction {
    public EvaluateFunction() {
    }

    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {

        // Building the iterator already runs the query, so failures in it surface from this call
        // rather than from the first nextItem.
        ResultSequence res = new EvaluateFunction.EvaluateIterator(info, context, args);
        return res;
    }

    @Override
    public boolean acceptsArity(int argc) {
        // Accepts any positive count, but an even count is rejected at run time in the
        // EvaluateIterator constructor, because the name/value pairs after the query would be
        // incomplete.
        return argc > 0;
    }

    private static class EvaluateIterator extends ResultSequence {
        /**
         * Holds the executed query's results; nextItem reads from it one item at a time.
         */
        private final MinetraXQueryResultIf resultIterator;

        EvaluateIterator(ExprInfo info, XQueryContext context, XQueryExpr[] exprs) {
            super(info, context);
            XQueryExpr expr = exprs[0];
            ResultSequence exprResult = expr.evaluate(context, true);
            // The query text must be a single item. An empty first argument raises XPTY0004.
            Item exprValue = exprResult.getSingleItem();
            if (exprValue == null) {
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as argument in minetra:evaluate call");
            } else {
                String query = exprValue.asString();
                MinetraXQueryQueryIf xquery;
                DomNode contextNode = context.getContextNode();
                // With a context node, the query is created from that node using the context's
                // security policy. Without one, it is prepared through the session's query
                // compiler and bound to the session.
                if (contextNode != null) {
                    xquery = contextNode.createXQuery(query, context.getSecurityPolicy());
                } else {
                    MinetraPreparedQueryIf preparedQuery = context.getSession().getXQueryCompiler().prepareQuery(query);
                    xquery = preparedQuery.createQuery(context.getSession());
                }
                // Copies the caller's creation document, document filter with its flags, and debug
                // stream, so the inner query sees the same settings as the calling query.
                xquery.setCreationDocument(context.getCreationDocument());
                xquery.setDocumentFilter(context.getStaticContext().getDocumentFilter(), context.getStaticContext().getDocumentFilterFlags());
                xquery.setDebugStream(context.getDebugStream());
                // remaining arguments are pairs of external variable name and value
                QName var = null;

                // var acts as a toggle. When it is null, the current argument is read as a
                // variable name. When it is set, the current argument is that variable's value,
                // and var is cleared again afterwards.
                for (int i = 1; i < exprs.length; ++i) {
                    expr = exprs[i];
                    ResultSequence result = expr.evaluate(context, true);
                    if (var == null) {
                        // The name argument must give exactly one item; that item is converted
                        // with asQName to get the namespace URI and local part.
                        MinetraXQueryValueIf varNameValue = result == null ? null : result.getSingleItem();
                        if (varNameValue == null) {
                            throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as external variable name in minetra:evaluate call");
                        }

                        var = varNameValue.asQName();
                    } else {
                        // Wraps the value sequence in an iterator that pulls items only on demand.
                        // The argument is evaluated here, but its items are read only as the inner
                        // query consumes the variable.
                        Iterator<MinetraXQueryValueIf> it = new Iterator<MinetraXQueryValueIf>() {
                            private MinetraXQueryValueIf pending;

                            @Override
                            public boolean hasNext() {
                                // hasNext and next both prefetch into pending, so a single item is
                                // buffered. Calling hasNext repeatedly does not skip any items.
                                this.prefetch();
                                return this.pending != null;
                            }

                            protected void prefetch() {
                                if (this.pending == null && result != null) {
                                    this.pending = result.nextItem();
                                }

                            }

                            @Override
                            public MinetraXQueryValueIf next() {
                                this.prefetch();
                                if (this.pending == null) {
                                    throw new NoSuchElementException();
                                } else {
                                    MinetraXQueryValueIf ret = this.pending;
                                    this.pending = null;
                                    return ret;
                                }
                            }

                            @Override
                            public void remove() {
                                throw new UnsupportedOperationException();
                            }
                        };
                        xquery.setVariable(var.getNamespaceURI(), var.getLocalPart(), it);
                        var = null;
                    }
                }

                // A leftover name with no value, for example evaluate(q, name), leaves var set
                // after the loop and raises XPTY0004.
                if (var != null) {
                    throw new MinetraXQueryTypeException(info, "XPTY0004", "odd number of arguments following the query string in minetra:evaluate call");
                } else {
                    // The expression settings are applied after all variables are bound and just
                    // before execution starts.
                    info.getSettings().applyTo(xquery, context);
                    this.resultIterator = xquery.execute();
                }
            }
        }

        @Override
        public Item nextItem() {
            if (this.resultIterator.hasNext()) {
                // Each result value is cast to Item, so values from the inner query must be Item
                // instances.
                return (Item)this.resultIterator.next();
            } else {
                return null;
            }
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public boolean hasSideEffects() {
        // Reports side effects, since the query text is only known at run time.
        return true;
    }
}
