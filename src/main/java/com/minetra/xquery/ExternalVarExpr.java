/*
 * Reads an external XQuery variable. The result takes the iterator supplied for the variable's
 * name by the query context. When none is supplied, it evaluates the default expression and adapts
 * that result to an iterator. Without either, it raises XPDY0002. Conversion and library-child
 * expansion are inherited from ExternalResult.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class ExternalVarExpr extends XQueryExpr {

    private final QName qname;

    private final XQueryExpr defaultValue; // May be null

    public ExternalVarExpr(ExprInfo info, QName q, XQueryExpr defaultValue) {
        super(info);
        this.qname = q;
        this.defaultValue = defaultValue;
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new ExternalVarResult(context, ordered);
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    /**
     * Result for an external variable: the value set in the context, or else the default value.
     */
    private class ExternalVarResult extends ExternalResult {

        private Iterator<?> sequence;

        public ExternalVarResult(XQueryContext context, boolean ordered) {
            // The variable's QName fills {1} in the message, and ExternalResult supplies the class
            // name as {0}.
            super(ExternalVarExpr.this.info, context, "class \"{0}\" is not a legal value for external variable {1}", qname);
            // A parameter set in the context takes precedence over the default value.
            sequence = context.getParam(qname);
            if (sequence == null) {
                if (defaultValue != null) {
                    sequence = new ResultIterator(defaultValue.createResult(context, ordered));
                }

                if (sequence == null) {
                    throw new MinetraXQueryErrorException(info, "XPDY0002", "External variable " + qname + " not set");
                }
            }
        }

        public XQueryValueIf getNext() {
            // Timers are paused only around the read of the external value, so the time spent
            // producing that value is not counted.
            context.pauseAllTimers(-1); // pause all timers while getting next query value
            XQueryValueIf value = super.getNext();
            context.resumeAllTimers(-1); // resume all timers again
            return value;
        }

        public int getProperties() {
            return 0; // can be anything
        }

        @Override
        protected Iterator<?> getSequence() {
            return sequence;
        }
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
        super.addAttributes(etvn);
        etvn.addAttribute("qname", qname);
    }

    public String getElementName() {
        return "external-variable-access";
    }

    /**
     * Adapts an XQueryResult to an Iterator with one value of lookahead. hasNext reads and holds
     * the next value, and next hands it over. Once the result has returned null, neither method
     * calls it again.
     */
    private static class ResultIterator implements Iterator<XQueryValueIf> {

        private final XQueryResult result;

        private XQueryValueIf next;

        private boolean fetched;

        private boolean atEnd;

        ResultIterator(XQueryResult result) {
            this.fetched = false;
            this.atEnd = false;
            this.result = result;
            this.next = null;
        }

        public boolean hasNext() {
            if (atEnd) {
                return false;
            }
            // A value already read by an earlier hasNext is reported again without reading
            // another.
            if (fetched) {
                return next != null;
            }
            next = result.getNext();
            fetched = true;
            if (next == null) {
                atEnd = true;
            }
            return next != null;
        }

        public XQueryValueIf next() {
            if (atEnd) {
                return null;
            }
            XQueryValueIf value;
            // Example: hasNext reads A and holds it; next returns A and clears the flag; a further
            // next without hasNext reads B straight from the result.
            if (fetched) {
                fetched = false;
                return next;
            } else {
                value = result.getNext();
                // A null from the result marks the end; after that, next returns null instead of
                // reading again.
                if (value == null) {
                    atEnd = true;
                }
                return value;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
