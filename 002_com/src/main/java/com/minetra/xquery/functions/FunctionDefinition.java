package com.minetra.xquery.functions;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.java.JavaModule;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.parser.SchemaManager;
import com.minetra.xquery.types.XQueryValue;

import javax.xml.namespace.QName;

/**
 * Represents a global definition, built in function, user defined function or anonymous definition.
 *
 */
public class FunctionDefinition {

  /**
   * A function is identified by its name and arity. Which of builtinFunction, userFunction and
   * scope is set decides how the result type and signature are derived.
   */
  private QName qname;
  private final int argc;
  private final FunctionIf builtinFunction;
  private final UserFunctionDef userFunction;
  private final JavaModule javaModule;
  private final NamespaceTable.Scope scope;
  private final SchemaManager schemaManager;
  private final boolean imported;
  private final boolean tailCallable;

  /**
   * Creates a definition for function.
   */
  public FunctionDefinition(QName qname, int argc, FunctionIf builtinFunction, UserFunctionDef userFunction, JavaModule javaModule, NamespaceTable.Scope scope, SchemaManager schemaManager, boolean imported, boolean tailCallable) {
    setQName(qname);
    this.argc = argc;
    this.builtinFunction = builtinFunction;
    this.userFunction = userFunction;
    this.javaModule = javaModule;
    this.scope = scope;
    this.schemaManager = schemaManager;
    this.imported = imported;
    this.tailCallable = tailCallable;
  }

  // Functions in the fn namespace always get the "fn" prefix
  private void setQName(final QName qname) {
    // Any prefix bound to the fn namespace is replaced by "fn", so names print the same way. QName
    // equality and hashCode ignore the prefix, so lookups are unaffected.
    if (qname.getNamespaceURI().equals("http://www.w3.org/2005/xpath-functions")) {
      if (!"fn".equals(qname.getPrefix()))
        this.qname = new QName("http://www.w3.org/2005/xpath-functions", qname.getLocalPart(), "fn");
      else
        this.qname = qname;
    } else {
      this.qname = qname;
    }
  }

  /**
   * Returns the qualified name of the function
   */
  public QName getQName() {
    return this.qname;
  }

  /**
   * Returns the number of arguments taken by the function
   */
  public int getArgc() {
    return this.argc;
  }

  /**
   * Returns the function implementation. Will return <code>null</code> if it is a user function.
   */
  public FunctionIf getBuiltinFunction() {
    return this.builtinFunction;
  }

  /**
   * Returns the function implementation. Will return <code>null</code> if it is a builtin function or an external function.
   */
  public UserFunctionDef getUserFunction() {
    return this.userFunction;
  }

  /**
   * Returns the javaModule that defines this function. Will return <code>null</code> if this function is not accessible through the module import statement.
   */
  public JavaModule getJavaModule() {
    return this.javaModule;
  }

  /**
   * Returns the scope this function is defined in. Returns null if this is a globally defined function (fn:, op: or xs:).
   */
  public NamespaceTable.Scope getScope() {
    return scope;
  }

  /**
   * Returns the schema manager needed to check for the correctness of this function, or <code>null</code> if no schema manager is needed.
   */
  public SchemaManager getSchemaManager() {
    return schemaManager;
  }

  /**
   * Returns <code>true</code> if this is an imported function, <code>false</code> if it is a function declared in the main module.
   */
  public boolean isImported() {
    return imported;
  }

  /**
   * Returns <code>true</code> if this is a tail callable function.
   */
  boolean isTailCallable() {
    return tailCallable;
  }

  /**
   * If the result type of this function is known, return it otherwise return null.
   */
  public SequenceType getResultType() {
    // The order matters: the user function is checked first, then the builtin. A definition with
    // only a scope gets a result type built from its own name.
    if (userFunction != null)
      return userFunction.getResultType();
    else if (builtinFunction != null) {
      // A builtin that is not a TypeCheckedFunction has an unknown result type, so null is
      // returned.
      if (builtinFunction instanceof TypeCheckedFunction) {
        TypeCheckedFunction tcf = (TypeCheckedFunction) builtinFunction;
        return tcf.getResultType();
      }
    } else if (scope != null) {
      return SequenceType.nodeTest((short) 348, null, qname, (short) 3, false);
    }
    return null;
  }

  /**
   * If the types of the arguments of this function is known, return it otherwise return null.
   */
  public SequenceType[] getSignature() {
    if (userFunction != null)
      return userFunction.getSignature();
    else if (builtinFunction != null) {
      if (builtinFunction instanceof TypeCheckedFunction) {
        TypeCheckedFunction tcf = (TypeCheckedFunction) builtinFunction;
        // The types can depend on the arity, for example for functions accepting one or two
        // arguments.
        return tcf.getTypes(argc);
      }
    } else if (scope != null) {
      // Only a scope is set, so there is exactly one argument, whose atomic type is found from the
      // function's name.
      return new SequenceType[] { SequenceType.atomicType(XQueryValue.typeFromName(qname), (short) 0) };
    }
    return null;
  }

  @Override
  public int hashCode() {
    // For example, argc 2 gives 31 + 62 + qname.hashCode(). The prefix does not affect the value.
    return 31 + (argc * 31) + qname.hashCode();
  }

}
