/*
 * Turns the objects of an external Java iterator into XQuery values. Null elements are skipped,
 * and a type error is raised when an object cannot be converted. Each converted value is cached in
 * libraryValue, and getNext reads that cache by offset before pulling more from the iterator. As a
 * result, getLibraryValue can drain the iterator at any time without losing values for getNext.
 * Values that are library children are expanded through a RootsResult, and its values are returned
 * before the next external object is read.
 */
package com.minetra.xquery;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ExternalResult extends XQueryResult {

    private final Object[] formatArgs;

    private final String messageFormat;

    private RootsResult libChildRes;

    private final ArrayList<XQueryValueIf> libraryValue = new ArrayList<XQueryValueIf>();

    /**
     * Index of the next cached value that getNext has not yet returned. It advances both when a
     * cached value is read and when a new value is marshalled, which keeps it aligned with
     * libraryValue.
     */
    private int cachedValuesOffset;

    public ExternalResult(ExprInfo info, XQueryContext context, String messageFormat, Object... formatArgs) {
        super(info, context);

        this.messageFormat = messageFormat;
        this.formatArgs = formatArgs;
    }

    /**
     * Must return the same iterator on every call, because getNextFromSequence and getLibraryValue
     * call it repeatedly for hasNext and next.
     */
    protected abstract Iterator<?> getSequence();

    public XQueryValueIf getNext() {
        XQueryValueIf value = null;

        if (libChildRes != null) {
            if ((value = nextFromLibrary()) != null) {
                // use up all registered library children first
                return value;
            }
        }

        do {
            // load library children for later
            if ((value = getCachedValue()) == null) {
                value = getMarshalledValue();
                cachedValuesOffset++;
            }

            // A library child is not returned itself; its root values are returned instead. If it
            // yields none, the loop goes on to the next external value.
            if (value instanceof DomBasicLibraryChild) {
                libChildRes = new RootsResult(getInfo(), context, true, (DomBasicLibraryChild) value);
                value = nextFromLibrary();
            } else {
                return value;
            }

        } while (value == null);

        return value;
    }

    private XQueryValueIf getCachedValue() {
        if (cachedValuesOffset < libraryValue.size()) {
            return libraryValue.get(cachedValuesOffset++);
        } else {
            return null;
        }
    }

    private XQueryValueIf getMarshalledValue() {
        Object o = getNextFromSequence();
        if (o == null) {
            return null;
        }
        XQueryValueIf value = XQueryValue.toValue(o, context);
        if (value == null) {
            value = handleConversionError(o);
        }
        if (value == null) {

            // In the message format, {0} is the unconvertible object's class name and formatArgs
            // fill {1} onward.
            Object[] args = new Object[1 + formatArgs.length];
            args[0] = o.getClass().getName();

            System.arraycopy(formatArgs, 0, args, 1, formatArgs.length);

            throw new MinetraXQueryTypeException(getInfo(), null, MessageFormat.format(messageFormat, args));
        } else {
            libraryValue.add(value);
            return value;
        }
    }

    private XQueryValueIf nextFromLibrary() {
        XQueryValueIf value = libChildRes.getNext();
        if (value == null) {
            libChildRes = null;
        }
        return value;
    }

    private Object getNextFromSequence() {
        while (getSequence().hasNext()) {
            Object o = getSequence().next();
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /**
     * Defines the response of the result if the unknown object could not be converted to a
     * <code>XQueryValueIf</code>.
     * 
     * @param unknownObject
     * @return a converted object or <code>null</code> if it could not be converted leading to an
     *         {@link MinetraXQueryTypeException}.
     */
    protected XQueryValueIf handleConversionError(Object unknownObject) {
        return null;
    }

    public List<? extends XQueryValueIf> getLibraryValue() {
        // Drains the rest of the iterator into the cache; values already cached are not converted
        // again.
        while (getSequence().hasNext()) {
            getMarshalledValue();
        }
        return libraryValue;
    }

}
