package com.minetra.query.interfaces;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class is a convenience class for the
 * {@link MinetraXQueryQueryIf#setVariable(String, Object) setVariable} methods in
 * {@link MinetraXQueryQueryIf}.
 */
@Deprecated
public class MinetraXQueryParam {

    private final String localName;

    private final String uri;

    /**
     * A single iterator, kept as given. It can be consumed only once, and every reader of
     * getSequence advances the same iterator.
     */
    private final Iterator<?> sequence;

    /**
     * Construct an instance for the given localname and sequence, with default
     * namespace.
     *
     * @param localname the local name.
     * @param sequence the sequence of values.
     */
    public MinetraXQueryParam(String localname, final Iterator<?> sequence) {
        // A null uri stands for the default namespace; every short constructor passes it through
        // this way.
        this(null, localname, sequence);
    }

    /**
     * Construct an instance for the given namespace, localname and sequence.
     *
     * @param uri the variable namespace.
     * @param localname the local name.
     * @param sequence the sequence of values.
     */
    public MinetraXQueryParam(String uri, String localname, final Iterator<?> sequence) {
        this.uri = uri;
        this.localName = localname;
        this.sequence = sequence;
    }

    /**
     * Construct an instance for the given localname and values, with default
     * namespace.
     *
     * @param localname the local name.
     * @param sequence the values to be converted to sequence.
     */
    public MinetraXQueryParam(String localname, final Object[] sequence) {
        // Null matches String, so this picks the Object[] overload, which is more specific than
        // the Object one.
        this(null, localname, sequence);
    }

    /**
     * Construct an instance for the given namespace, localname and values.
     *
     * @param uri the variable namespace.
     * @param localname the local name.
     * @param sequence the values to be converted to sequence.
     */
    public MinetraXQueryParam(String uri, String localname, final Object[] sequence) {
        // Arrays.asList wraps the array without copying, so changes to the array before iteration
        // show in the sequence. A null array throws NullPointerException here.
        this(uri, localname, Arrays.asList(sequence).iterator());
    }
    
    /**
     * Construct an instance for the given localname and value, with default
     * namespace.
     *
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String localname, final Object value) {
        this(null, localname, value);
    }

    /**
     * Construct an instance for the given namespace, localname and value.
     *
     * @param uri the variable namespace.
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String uri, String localname, final Object value) {
        // An Iterator passed as Object is used directly. Anything else, including null, becomes a
        // one-item sequence. An array whose static type is Object is not unpacked: it becomes a
        // single item holding the array.
        this(uri, localname, value instanceof Iterator ? (Iterator<?>) value : Collections.singleton(value).iterator());
    }

    /**
     * Construct an instance for the given localname and value, with default
     * namespace.
     *
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String localname, boolean value) {
        // The primitive stays unboxed until the three-argument overload with the same type.
        this(null, localname, value);
    }

    /**
     * Construct an instance for the given namespace, localname and value.
     *
     * @param uri the variable namespace.
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String uri, String localname, boolean value) {
        // Boxed, then sent through the Object constructor, so true becomes a one-item sequence
        // holding Boolean.TRUE.
        this(uri, localname, Boolean.valueOf(value));
    }

    /**
     * Construct an instance for the given localname and value, with default
     * namespace.
     *
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String localname, float value) {
        this(null, localname, value);
    }

    /**
     * Construct an instance for the given namespace, localname and value.
     *
     * @param uri the variable namespace.
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String uri, String localname, float value) {
        // Same path as the other primitives: 1.5f becomes a one-item sequence holding a Float.
        this(uri, localname, new Float(value));
    }

    /**
     * Construct an instance for the given localname and value, with default
     * namespace.
     *
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String localname, double value) {
        this(null, localname, value);
    }

    /**
     * Construct an instance for the given namespace, localname and value.
     *
     * @param uri the variable namespace.
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String uri, String localname, double value) {
        this(uri, localname, new Double(value));
    }

    /**
     * Construct an instance for the given localname and value, with default
     * namespace.
     *
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String localname, long value) {
        this(null, localname, value);
    }

    /**
     * Construct an instance for the given namespace, localname and value.
     *
     * @param uri the variable namespace.
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String uri, String localname, long value) {
        this(uri, localname, Long.valueOf(value));
    }

    /**
     * Construct an instance for the given localname and value, with default
     * namespace.
     *
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String localname, int value) {
        this(null, localname, value);
    }

    /**
     * Construct an instance for the given namespace, localname and value.
     *
     * @param uri the variable namespace.
     * @param localname the local name.
     * @param value the value to be converted to sequence.
     */
    public MinetraXQueryParam(String uri, String localname, int value) {
        // For example, 5 becomes Integer 5 and then a sequence with exactly one item.
        this(uri, localname, Integer.valueOf(value));
    }

    /**
     * Return the namespace of the variable.
     *
     * @return the namespace
     */
    public String getUri() {
        return uri;
    }

    /**
     * Return the local name of the variable.
     *
     * @return the name
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Return the sequence of values of the variable.
     *
     * @return the sequence
     */
    public Iterator<?> getSequence() {
        return sequence;
    }
}
