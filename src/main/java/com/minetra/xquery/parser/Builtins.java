/*
 * Tags selected functions, identified by name and argument count, with a BuiltinType. The table is
 * filled once in a static initialiser and never changes afterwards. resolve returns NONE for any
 * signature that is not in it.
 */
package com.minetra.xquery.parser;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Lookup table that tags selected fn and minetra functions so the parser can treat them specially;
 * the key is name plus arity.
 */
public final class Builtins {
    /**
     * NONE is what resolve returns for an untagged signature, so callers never see null.
     */
    public static enum BuiltinType {
        NONE, POSITION, LAST, BASE_URI,
        IMPLICIT_CONTEXT_NODE, STARTS_WITH, ENDS_WITH, CONTAINS,
        INPUT, NOT, EXISTS, EMPTY, FTS, UNORDERED, SOFT_IMPLICIT_CONTEXT_NODE, METADATA,
        DISTINCT_VALUES
    }

    /**
     * The prefixes used when building these keys, fn and minetra, do not take part in javax QName
     * equality. Only the namespace URI and local name matter.
     */
    private static final Map<FunctionSignature, BuiltinType> builtinsByKey = new HashMap<FunctionSignature, BuiltinType>(30);

    static {
        // Arity is part of the key, so each entry tags only that exact argument count. For
        // example, fn:string with 0 arguments is IMPLICIT_CONTEXT_NODE, while fn:string with 1
        // argument resolves to NONE.
        builtinsByKey.put(fnFunction("unordered", 1), BuiltinType.UNORDERED);
        builtinsByKey.put(fnFunction("position", 0), BuiltinType.POSITION);
        builtinsByKey.put(fnFunction("root", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        // context-item gets its own SOFT_IMPLICIT_CONTEXT_NODE tag rather than the
        // IMPLICIT_CONTEXT_NODE tag used by the surrounding zero-argument functions.
        builtinsByKey.put(fnFunction("context-item", 0), BuiltinType.SOFT_IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("lang", 1), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("data", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("base-uri", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("document-uri", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("has-children", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("generate-id", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("path", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("nilled", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("last", 0), BuiltinType.LAST);
        builtinsByKey.put(fnFunction("local-name", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("node-name", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("name", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("namespace-uri", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("normalize-space", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        // base-uri with 0 arguments is put a second time with the same tag. HashMap keeps one
        // entry, so the lookup result is the same.
        builtinsByKey.put(fnFunction("base-uri", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("number", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("starts-with", 2), BuiltinType.STARTS_WITH);
        builtinsByKey.put(fnFunction("ends-with", 2), BuiltinType.ENDS_WITH);
        builtinsByKey.put(fnFunction("contains", 2), BuiltinType.CONTAINS);
        builtinsByKey.put(fnFunction("not", 1), BuiltinType.NOT);
        builtinsByKey.put(fnFunction("exists", 1), BuiltinType.EXISTS);
        builtinsByKey.put(fnFunction("empty", 1), BuiltinType.EMPTY);
        builtinsByKey.put(fnFunction("distinct-values", 1), BuiltinType.DISTINCT_VALUES);
        builtinsByKey.put(fnFunction("string", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("string-length", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);

        // These three are tagged at arity 1, unlike the zero-argument functions above. Their other
        // arities resolve to NONE.
        builtinsByKey.put(fnFunction("id", 1), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("idref", 1), BuiltinType.IMPLICIT_CONTEXT_NODE);
        builtinsByKey.put(fnFunction("element-with-id", 1), BuiltinType.IMPLICIT_CONTEXT_NODE);

        builtinsByKey.put(minetraFunction("input", 0), BuiltinType.INPUT);
        // fts is tagged at both 2 and 3 arguments, and any other argument count resolves to NONE.
        builtinsByKey.put(minetraFunction("fts", 2), BuiltinType.FTS);
        builtinsByKey.put(minetraFunction("fts", 3), BuiltinType.FTS);
        builtinsByKey.put(minetraFunction("metadata", 2), BuiltinType.METADATA);
    }

    private Builtins() {
        //static methods
    }

    /**
     * Builds a signature key from the call and looks it up. A miss gives NONE, so for example an
     * unlisted name, or fn:not called with two arguments, yields NONE.
     */
    public static BuiltinType resolve(QName qname, int nargs) {
        BuiltinType res = builtinsByKey.get(new FunctionSignature(qname, nargs));
        return res == null ? BuiltinType.NONE : res;
    }

    /**
     * Keys built here use the standard XPath functions namespace URI.
     */
    private static FunctionSignature fnFunction(String localName, int arity) {
        return new FunctionSignature(new QName("http://www.w3.org/2005/xpath-functions", localName, "fn"), arity);
    }

    /**
     * Keys built here share one namespace URI, the one written in the line below.
     */
    private static FunctionSignature minetraFunction(String localName, int arity) {
        return new FunctionSignature(new QName("http://www.x-hive.com/2001/08/xquery-functions", localName, "minetra"), arity);
    }
}
