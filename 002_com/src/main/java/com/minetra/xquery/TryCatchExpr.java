/*
 * Evaluates an XQuery try/catch as a lazy result. The try expression is first evaluated on the
 * first getNext call. Any Throwable raised while creating that result, or while pulling any of its
 * items, is caught there. The first matching catch clause is then evaluated in a cloned context in
 * which the catch variables are bound to details of the error. From then on, items come only from
 * the catch result. Items the try expression had already returned are not taken back. Once either
 * source reports its end, atEnd makes every later call return null.
 */
package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryUserException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.EmptyBinding;
import com.minetra.xquery.context.IntegerBinding;
import com.minetra.xquery.context.StoredResultBinding;
import com.minetra.xquery.context.UnitBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

import javax.xml.namespace.QName;

/***
 * Definition of the <code>try-catch</code> expression.
 */
public class TryCatchExpr extends XQueryExpr {
    private static final String WILDCARD = "*";
    private static final String ERR_PREFIX = "err";
    private final XQueryExpr tryExpr;
    private final List<CatchExpr> catchExpressions = Lists.newArrayList();
    /**
     * Variables named in the catch clauses; getCatchContext binds each one by its local name only,
     * and names it does not recognise are left unbound.
     */
    List<Variable> catchVariables;

    public TryCatchExpr(final ExprInfo info, final XQueryExpr tryExpr, final List<Variable> catchVariables) {
        super(info);
        this.tryExpr = tryExpr;
        this.catchVariables = catchVariables;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, final boolean ordered) {
        return new TryCatchResult(info, context, ordered);
    }

    @Override
    public SequenceType getType() {
        return tryExpr.getType();
    }

    @Override
    public String getElementName() {
        return "try";
    }

    @Override
    public void traverseSubtree(final ExpressionTreeVisitorIf visitor) {
        visitor.accept(tryExpr);
        for (final CatchExpr catchExpr : catchExpressions)
            visitor.accept(catchExpr);

    }

    private final class TryCatchResult extends XQueryResult {

        /**
         * Makes sure the try expression is evaluated once, even though getNext is called again for
         * every item.
         */
        private boolean used;

        private final boolean ordered;

        /**
         * Set by getNext(XQueryResult) when the active source returns null, so nothing is pulled
         * from a finished result again.
         */
        private boolean atEnd;

        private XQueryResult tryExprResult;

        /**
         * Non-null once an error was caught; after that, the try result is abandoned and every
         * item comes from here.
         */
        private XQueryResult catchExprResult;

        /**
         * Creates a new result of the given <code>expr</code>.
         *
         * @param info     ExprInfo object with expression information
         * @param context   XQueryContext with the context definition
         */
        public TryCatchResult(final ExprInfo info, XQueryContext context, final boolean ordered) {
            super(info, context);
            this.ordered = ordered;
            atEnd = false;
        }

        @Override
        public XQueryValueIf getNext() {

            if (atEnd)
                return null;

            if (catchExprResult != null)
                return getNext(catchExprResult);

            try {
                if (!used) {
                    // The try expression is created inside the try block so that errors raised
                    // during its setup are caught just like errors raised while iterating.
                    tryExprResult = tryExpr.createResult(context, ordered);
                    used = true;
                }
                return getNext(tryExprResult);

            } catch (final Throwable t) {

                // Catch clauses and their name tests are checked in declaration order, and the
                // first match wins. A wildcard test matches any Throwable. Other tests match only
                // an MinetraXQueryException.
                for (final CatchExpr catchExpr : catchExpressions)
                    for (final QName qName : catchExpr.getNameTests())
                        if (isWildCardException(qName) ||
                                (t instanceof MinetraXQueryException && hasCode(qName, (MinetraXQueryException) t))) {
                            // The catch expression runs in a context that has the error variables
                            // bound, not in the outer context.
                            catchExprResult = catchExpr.createResult(getCatchContext(t), ordered);
                            // The recursive call takes the catchExprResult branch, which sits
                            // outside the try block, so errors thrown by the catch expression
                            // itself propagate instead of being caught again.
                            return getNext();
                        }

                // With no matching clause, a RuntimeException is rethrown unchanged. Any other
                // Throwable, including an Error, is wrapped in an MinetraException with code 3902.
                if (t instanceof RuntimeException)
                    throw (RuntimeException) t;
                else
                    throw new MinetraException(3902, t);
            }

        }

        private XQueryContext getCatchContext(final Throwable t) {

            // A variable clone is used so that the error bindings stay local to the catch
            // expression and do not leak into the shared context.
            XQueryContext newContext = context.getVarClone();

            for (final Variable variable : catchVariables) {

                String varName = variable.getName().getLocalPart();

                // Both names receive the values carried by a user error; for any other Throwable
                // they are bound to the empty sequence.
                if (varName.equals("value") || varName.equals("additional")) {
                    List<MinetraXQueryValueIf> values = t instanceof MinetraXQueryUserException ?
                            ((MinetraXQueryUserException) t).getValues() : null;
                    setItemsVar(variable, values, newContext);
                } else if (varName.equals("code")) {
                    // A user error's own QName takes priority; otherwise the W3C code is wrapped
                    // into an err: QName, and a Throwable with neither gives an empty code.
                    if (t instanceof MinetraXQueryUserException && ((MinetraXQueryUserException) t).getQName() != null)
                        setQNameVar(variable, ((MinetraXQueryUserException) t).getQName(), newContext);
                    else if (t instanceof MinetraXQueryException) {
                        String code = ((MinetraXQueryException) t).getW3CCode();
                        setCodeVar(variable, code, newContext);
                    } else
                        setCodeVar(variable, null, newContext);
                } else if (varName.equals("description")) {
                    // The description uses the simple message for MinetraException and the
                    // localized message for any other Throwable, which may be null and then binds
                    // empty.
                    String message = t instanceof MinetraException ? ((MinetraException) t).getSimpleMessage() :
                            t.getLocalizedMessage();
                    setStringVar(variable, message, newContext);
                } else if (varName.equals("module")) {
                    // The module is the base URI of the context evaluating the try, not a location
                    // taken from the error.
                    setStringVar(variable, context.getBaseURI(), newContext);
                } else if (varName.equals("line-number")) {
                    // When the Throwable carries no position, the line and column of this try
                    // expression are used instead.
                    int lineNumber = t instanceof MinetraXQueryException ?
                            ((MinetraXQueryException) t).getLine() : TryCatchExpr.this.info.getLineNumber();
                    setIntegerVar(variable, lineNumber, newContext);
                } else if (varName.equals("column-number")) {
                    int columnNumber = t instanceof MinetraXQueryException ?
                            ((MinetraXQueryException) t).getColumn() : TryCatchExpr.this.info.getColumn();
                    setIntegerVar(variable, columnNumber, newContext);
                }

            }
            return newContext;

        }

        private void setStringVar(final Variable variable, final String value, final XQueryContext newContext) {
            final Binding binding = value == null ? new EmptyBinding() : new UnitBinding(new XQueryStringValue(value));
            newContext.setVar(variable, binding);
        }

        /**
         * The bare code is placed in the xqt-errors namespace with prefix err; for example, the
         * code XPTY0004 becomes err:XPTY0004.
         */
        private void setCodeVar(final Variable variable, final String value, final XQueryContext newContext) {
            final Binding binding = value == null ? new EmptyBinding()
                    : new UnitBinding(XQueryQNameValue.createFromQName(new QName("http://www.w3.org/2005/xqt-errors", value, ERR_PREFIX)));
            newContext.setVar(variable, binding);
        }

        private void setQNameVar(final Variable variable, final QName qName, final XQueryContext newContext) {
            final Binding binding = new UnitBinding(XQueryQNameValue.createFromQName(qName));
            newContext.setVar(variable, binding);
        }

        private void setIntegerVar(final Variable variable, final int value, final XQueryContext newContext) {
            final Binding binding = new IntegerBinding(value);
            newContext.setVar(variable, binding);
        }

        private void setItemsVar(final Variable variable, final List<MinetraXQueryValueIf> values, final XQueryContext newContext) {
            final Binding binding = values == null ? new EmptyBinding() : new StoredResultBinding(values);
            newContext.setVar(variable, binding);
        }

        /**
         * This is the only place that sets atEnd, so both the try and the catch source end the
         * whole result the same way.
         */
        private XQueryValueIf getNext(XQueryResult result) {
            final XQueryValueIf next = result.getNext();
            if (next == null)
                atEnd = true;
            return next;
        }

        /**
         * Only a test whose namespace and local name are both "*" counts here, and such a test
         * matches even a Throwable that is not an MinetraXQueryException.
         */
        private boolean isWildCardException(final QName name) {
            return name.getNamespaceURI().equals(WILDCARD) && name.getLocalPart().equals(WILDCARD);
        }

        /**
         * The test matches when its local name is "*" with either the xqt-errors namespace or "*"
         * as namespace, or when its local name equals the W3C code, whatever its namespace. For
         * example, err:* and err:XPTY0004 both match an error with code XPTY0004, and a null code
         * never equals a local name.
         */
        private boolean hasCode(final QName name, final MinetraXQueryException exception) {
            String code = exception.getW3CCode();
            String namespace = name.getNamespaceURI();
            return ("http://www.w3.org/2005/xqt-errors".equals(namespace) || WILDCARD.equals(namespace)) && WILDCARD.equals(name.getLocalPart()) ||
                    name.getLocalPart().equals(code);
        }

        /**
         * Get the properties of the result.
         */
        @Override
        public int getProperties() {
            return 0;
        }

    }

    /**
     * Clauses are matched in the order they are added here.
     */
    public void addCatchExpr(final CatchExpr catchExpr) {
        catchExpressions.add(catchExpr);
    }
}
