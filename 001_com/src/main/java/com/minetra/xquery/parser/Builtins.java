/*
 * Sorts built-in function calls into BuiltinType categories for the parser, by name and arity. A
 * static map, filled once in the static initializer, holds FunctionSignature keys built from a
 * namespaced QName and an argument count. lookup builds the same kind of key from the caller's
 * QName and returns NONE for anything not registered.
 */
package com.minetra.xquery.parser;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public final class Builtins
{
  public static enum BuiltinType
  {
    NONE, POSITION, LAST,  IMPLICIT_CONTEXT_NODE, STARTS_WITH,  ENDS_WITH,  CONTAINS, 
    INPUT,  NOT,  EXISTS,  EMPTY,  FTS,  UNORDERED,  SOFT_IMPLICIT_CONTEXT_NODE, 
    METADATA,  DISTINCT_VALUES;
  }

  /**
   * Lookups rely on FunctionSignature equality over QName and arity. Another arity or namespace is
   * a separate entry, which is why minetra fts is registered for both two and three arguments.
   */
  private static final Map<FunctionSignature, BuiltinType> functionTypes = new HashMap<>(30);

  static
  {
    functionTypes.put(fnKey("unordered", 1), BuiltinType.UNORDERED);
    functionTypes.put(fnKey("position", 0), BuiltinType.POSITION);
    // Zero-argument forms such as root() and name() are tagged IMPLICIT_CONTEXT_NODE. Only these
    // arities are registered, so name with one argument resolves to NONE.
    functionTypes.put(fnKey("root", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    // context-item gets its own SOFT_IMPLICIT_CONTEXT_NODE tag rather than IMPLICIT_CONTEXT_NODE.
    functionTypes.put(fnKey("context-item", 0), BuiltinType.SOFT_IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("lang", 1), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("last", 0), BuiltinType.LAST);
    functionTypes.put(fnKey("local-name", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("name", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("namespace-uri", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("normalize-space", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("base-uri", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("number", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("starts-with", 2), BuiltinType.STARTS_WITH);
    functionTypes.put(fnKey("ends-with", 2), BuiltinType.ENDS_WITH);
    functionTypes.put(fnKey("contains", 2), BuiltinType.CONTAINS);
    functionTypes.put(fnKey("not", 1), BuiltinType.NOT);
    functionTypes.put(fnKey("exists", 1), BuiltinType.EXISTS);
    functionTypes.put(fnKey("empty", 1), BuiltinType.EMPTY);
    functionTypes.put(fnKey("distinct-values", 1), BuiltinType.DISTINCT_VALUES);
    functionTypes.put(fnKey("string", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("string-length", 0), BuiltinType.IMPLICIT_CONTEXT_NODE);
    // id and element-with-id are, with lang, the one-argument entries tagged
    // IMPLICIT_CONTEXT_NODE.
    functionTypes.put(fnKey("id", 1), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(fnKey("element-with-id", 1), BuiltinType.IMPLICIT_CONTEXT_NODE);
    functionTypes.put(minetraKey("input", 0), BuiltinType.INPUT);
    functionTypes.put(minetraKey("fts", 2), BuiltinType.FTS);
    functionTypes.put(minetraKey("fts", 3), BuiltinType.FTS);
    functionTypes.put(minetraKey("metadata", 2), BuiltinType.METADATA);
  }

  /**
   * The class has only static members, so construction is blocked.
   */
  private Builtins() {}

  public static BuiltinType lookup(QName qname, int nargs)
  {
    // QName.equals compares namespace URI and local part but not prefix, so a call written with
    // any prefix bound to the right namespace finds its entry.
    FunctionSignature key = new FunctionSignature(qname, nargs);
    BuiltinType res = functionTypes.get(key);
    return res == null ? BuiltinType.NONE : res;
  }

  private static FunctionSignature fnKey(String localName, int arity) {
    // fn keys use the XPath functions namespace URI, and minetraKey uses the minetra namespace URI.
    return new FunctionSignature(new QName("http://www.w3.org/2005/xpath-functions", localName, "fn"), arity);
  }

  /**
   * These keys are in the minetra namespace, so a name that exists in both namespaces is a
   * separate entry in each.
   */
  private static FunctionSignature minetraKey(String localName, int arity)
  {
    return new FunctionSignature(new QName("http://www.x-hive.com/2001/08/xquery-functions", localName, "minetra"), arity);
  }
}
