/*
 * Base for functions that always report themselves deterministic; the final method stops
 * subclasses from changing that.
 */
package com.minetra.xquery.functions;

public abstract class DeterministicFunction implements FunctionIf {

  public final boolean isNonDeterministic() {
    return false ;
  }
}
