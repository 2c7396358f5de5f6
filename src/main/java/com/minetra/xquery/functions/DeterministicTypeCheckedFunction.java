/*
 * Type-checked base reporting deterministic; unlike DeterministicFunction, subclasses may still
 * override this.
 */
package com.minetra.xquery.functions;

public abstract class DeterministicTypeCheckedFunction extends TypeCheckedFunction {

  @Override
  public boolean isNonDeterministic() {
    return false;
  }
}
