package com.minetra.query.interfaces;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * The <code>MinetraXQueryParam</code> class represents a parameter that can be passed to an XQuery.
 *
 * Each parameter consists of an optional namespace uri, a local name and a sequence.
 *
 * The sequence can be passed either as an <code>Iterator&lt;?></code> object, as an array or as a
 * single Java object. A single object that is not an <code>Iterator</code> is wrapped in a sequence
 * containing only that object.
 *
 * @see MinetraXQueryQueryIf#setVariable(String, String, Object[])
 */
@Deprecated
public class MinetraXQueryParam {
    private final String uri;
    private final String localName;
    /**
     * Held as an Iterator, so it can be read only once. getSequence returns this same object, and
     * a second reader finds it exhausted.
     */
    private final Iterator<?> sequence;

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>Iterable</code> values.
     *
     * @param localname name of <code>QName</code>
     * @param sequence the sequence of items used when feeding this parameter to the query.
     */
    public MinetraXQueryParam(String localname, Iterator<?> sequence) {
        // A null uri stands for a name without a namespace.
        this(null, localname, sequence);
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>Iterable</code> values.
     *
     * @param uri  the namespace uri of this parameter
     * @param localname name of <code>QName</code>
     * @param sequence the sequence of items used when feeding this parameter to the query.
     */
    public MinetraXQueryParam(String uri, String localname, Iterator<?> sequence) {
        // Values are stored without checks or copying; a null localname is kept as is.
        this.uri = uri;
        this.localName = localname;
        this.sequence = sequence;
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>Object[]</code> values.
     *
     * @param localname name of <code>QName</code>
     * @param sequence the sequence of items used when feeding this
     *                 parameter to the query.
     */
    public MinetraXQueryParam(String localname, Object[] sequence) {
        // An Object[] argument selects the array constructor, which is more specific than the
        // Object one.
        this(null, localname, sequence);
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>Object[]</code> values.
     *
     * @param uri  the namespace uri of this parameter
     * @param localname name of <code>QName</code>
     * @param sequence the sequence of items used when feeding this
     *                 parameter to the query.
     */
    public MinetraXQueryParam(String uri, String localname, Object[] sequence) {
        // Arrays.asList views the array without copying it. Element changes made before iteration
        // are therefore seen. An empty array gives an empty sequence, and a null array throws
        // NullPointerException.
        this(uri, localname, Arrays.asList(sequence).iterator());
    }

    /**
     * Create a <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>Iterator</code> or <code>Object</code> values.
     *
     * @param localname name of <code>QName</code>
     * @param sequence the sequence or item used when feeding this
     *                 parameter to the query.
     */
    public MinetraXQueryParam(String localname, Object sequence) {
        // The static type decides the overload. An Iterator held in an Object variable still
        // arrives here and is unwrapped by the instanceof test below.
        this(null, localname, sequence);
    }

    /**
     * Create a <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>Iterator</code> or <code>Object</code> values.
     *
     * @param uri  the namespace uri of this parameter
     * @param localname name of <code>QName</code>
     * @param sequence the sequence or item used when feeding this
     *                 parameter to the query.
     */
    @SuppressWarnings("unchecked")
    public MinetraXQueryParam(String uri, String localname, Object sequence) {
        // An Iterator passes through unchanged. Any other value, null included, becomes a one-item
        // sequence. A List is not an Iterator, so it becomes one item rather than being expanded.
        this(uri, localname, sequence instanceof Iterator ? (Iterator<?>) sequence : Collections.singleton(sequence).iterator());
    }

    /**
     * Create a <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>boolean</code> value.
     *
     * @param localname name of <code>QName</code>
     * @param b   the value that should be converted to an <code>MinetraXQueryBoolean</code> object when feeding this
     *            parameter to the query.
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String localname, boolean b) {
        // The boolean matches the (String, String, boolean) constructor exactly, so no boxing
        // happens until that constructor runs.
        this(null, localname, b);
    }

    /**
     * Create a <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>boolean</code> value.
     *
     * @param uri  the namespace uri of this parameter
     * @param localname name of <code>QName</code>
     * @param b   the value that should be converted to an <code>MinetraXQueryBoolean</code> object when feeding this
     *            parameter to the query.
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String uri, String localname, boolean b) {
        // Boxes and then goes through the Object constructor. The result is a one-item sequence
        // holding Boolean.TRUE or Boolean.FALSE.
        this(uri, localname, Boolean.valueOf(b));
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>float</code> value.
     *
     * @param localname name of <code>QName</code>
     * @param val the value that should be converted to an <code>MinetraXQueryNumberIf</code> object when feeding this
     *            parameter to the query
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String localname, float val) {
        // Exact primitive match selects the float overload below.
        this(null, localname, val);
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>float</code> value.
     *
     * @param uri  the namespace uri of this parameter
     * @param localname name of <code>QName</code>
     * @param val the value that should be converted to an <code>MinetraXQueryNumberIf</code> object when feeding this
     *            parameter to the query
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String uri, String localname, float val) {
        // Example: ("n", 1.5f) gives uri null, localName "n" and a sequence yielding one Float
        // 1.5.
        this(uri, localname, new Float(val));
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>double</code> value.
     *
     * @param localname name of <code>QName</code>
     * @param d the value that should be converted to an <code>MinetraXQueryNumberIf</code> object when feeding this
     *            parameter to the query.
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String localname, double d) {
        this(null, localname, d);
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>double</code> value.
     *
     * @param uri  the namespace uri of this parameter
     * @param localname name of <code>QName</code>
     * @param d the value that should be converted to an <code>MinetraXQueryNumberIf</code> object when feeding this
     *            parameter to the query.
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String uri, String localname, double d) {
        // Boxes to Double and takes the Object path, so the sequence holds one item.
        this(uri, localname, new Double(d));
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>long</code> value.
     *
     * @param localname name of <code>QName</code>
     * @param l the value that should be converted to an <code>MinetraXQueryNumberIf</code> object when feeding this
     *            parameter to the query.
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String localname, long l) {
        // The long overload is an exact match here, so the value never widens to float or double.
        this(null, localname, l);
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname\, prefix</code> and <code>long</code> value.
     *
     * @param uri  the namespace uri of this parameter
     * @param localname name of <code>QName</code>
     * @param l the value that should be converted to an <code>MinetraXQueryNumberIf</code> object when feeding this
     *            parameter to the query.
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String uri, String localname, long l) {
        // Example: ("n", 7L) gives a one-item sequence holding Long 7.
        this(uri, localname, Long.valueOf(l));
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname, prefix</code> and <code>int</code> value.
     *
     * @param localname name of <code>QName</code>
     * @param val the value that should be converted to an <code>MinetraXQueryNumberIf</code> object when feeding this
     *            parameter to the query.
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String localname, int val) {
        // Although int could widen to long, float or double, the exact int overload is chosen.
        this(null, localname, val);
    }

    /**
     * Create an <code>MinetraXQueryParam</code> which constructs an in-memory parameter from its
     * <code>qname, prefix</code> and <code>int</code> value.
     *
     * @param uri  the namespace uri of this parameter
     * @param localname name of <code>QName</code>
     * @param val the value that should be converted to an <code>MinetraXQueryNumberIf</code> object when feeding this
     *            parameter to the query.
     * @see MinetraXQueryParam#MinetraXQueryParam(String, Object)
     */
    public MinetraXQueryParam(String uri, String localname, int val) {
        // Example: ("ns", "n", 5) gives uri "ns", localName "n" and a sequence yielding Integer 5
        // once.
        this(uri, localname, Integer.valueOf(val));
    }

    /**
     * Get the namespace uri of this <code>MinetraXQueryParam</code>.
     *
     * may be <code>null</code>.
     *
     * @return the namespace uri of this <code>MinetraXQueryParam</code>
     */
    public String getUri() {
        return uri;
    }

    /**
     * Get the local name of this <code>MinetraXQueryParam</code>.
     *
     * @return the local name of this <code>MinetraXQueryParam</code>
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Get a list <code>java.util.Iterator</code> items that represents the
     * sequence of this <code>MinetraXQueryParam</code>.
     *
     * @return a <code>java.util.Iterator</code> of objects
     */
    public Iterator<?> getSequence() {
        // Returns the stored iterator itself, not a fresh one.
        return sequence;
    }
}
