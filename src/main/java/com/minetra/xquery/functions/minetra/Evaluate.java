package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.FunctionIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

/** evaluates an inner query within a given context
 * . It behaves as if the inner query is a function
 * that is parameterized at runtime by a query string.
 * The arguments after the query string are pairs of
 * external variable name and value.
 */
public class Evaluate implements FunctionIf {

    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, final boolean global, final XQueryExpr[] args) {
        XQueryResult res = new MinetraEvaluateResult(info, context, args);
        return res;
    }

    public boolean checkNargs(int nargs) {
        return nargs > 0;
    }

    private static class MinetraEvaluateResult extends XQueryResult {
        private final MinetraXQueryResultIf iterator;

        MinetraEvaluateResult(final ExprInfo info, final XQueryContext context, final XQueryExpr[] args) {
            super(info, context);
            XQueryExpr expr = args[0];

            XQueryResult exprResult = expr.createResult(context, true);
            XQueryValueIf exprValue = exprResult.getValue();
            if (exprValue == null) {
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as argument in minetra:evaluate call");
            }
            String query = exprValue.asString();

            MinetraXQueryQueryIf xquery;
            DomNode contextNode = context.getContextNode();
            if (contextNode != null) {
                xquery = contextNode.createXQuery(query, context.getSecurityPolicy());
            } else {
                MinetraPreparedQueryIf preparedQuery = context.getSession().getXQueryCompiler().prepareQuery(query);
                xquery = preparedQuery.createQuery(context.getSession());
            }

            xquery.setCreationDocument(context.getCreationDocument());
            xquery.setDocumentFilter(context.getStaticContext().getDocumentFilter(),
                    context.getStaticContext().getDocumentFilterSizeHint());
            xquery.setDebugStream(context.getDebugStream());

            QName var = null;
            for (int i = 1; i < args.length; ++i) {
                expr = args[i];

                final XQueryResult result = expr.createResult(context, true);
                if (var == null) {
                    MinetraXQueryValueIf varNameValue = result == null ? null : result.getValue();
                    if (varNameValue == null) {
                        throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as external variable name in minetra:evaluate call");
                    }
                    var = varNameValue.asQName();
                } else {
                    // Lazily passes the values of the argument to the variable
                    Iterator<MinetraXQueryValueIf> it = new Iterator<MinetraXQueryValueIf>() {

                        private MinetraXQueryValueIf value;

                        public boolean hasNext() {
                            getNext();
                            return value != null;
                        }

                        protected void getNext() {
                            if (value == null) {
                                if (result != null) {
                                    value = result.getNext();
                                }
                            }
                        }

                        public MinetraXQueryValueIf next() {
                            getNext();
                            if (value == null) {
                                throw new NoSuchElementException();
                            }

                            MinetraXQueryValueIf ret = value;
                            value = null;
                            return ret;
                        }

                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                    
                    xquery.setVariable(var.getNamespaceURI(), var.getLocalPart(), it);
                    var = null; // Reset for next round (parameters are treated in pairs)
                }
            }
            if (var != null) {
                throw new MinetraXQueryTypeException(info, "XPTY0004", "odd number of arguments following the query string in minetra:evaluate call");
            }
            info.getSettings().copySettingsTo(xquery, context);
            iterator = xquery.execute();
        }

        public XQueryValueIf getNext() {
            if (iterator.hasNext()) {
                return (XQueryValueIf) iterator.next();
            } else {
                return null;
            }
        }

        public int getProperties() {
            return 0;
        }

    }

    
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating() {
        return false;
    }
    
    public boolean isNonDeterministic() {
        return true;
    }
}
