/*
 * Resolves a QName and an arity to a function item, or null when nothing matches. Lookup stops at
 * the first source that yields a result. First come context-dependent built-ins, then type
 * constructors from primitive types or the schema manager, then library built-ins. After those
 * come user functions in this module and then in imported modules chained by namespace, and last a
 * Java module for a "java:" namespace. Whatever was found is wrapped in a FunctionDefinition and
 * returned as an XQueryFunction.
 */
package com.minetra.xquery.functions.function;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.FunctionDefinition;
import com.minetra.xquery.functions.FunctionIf;
import com.minetra.xquery.functions.FunctionLibrary;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.java.JavaModule;
import com.minetra.xquery.parser.Builtins;
import com.minetra.xquery.parser.ModuleImportHelper;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.parser.SchemaManager;
import com.minetra.xquery.types.XQueryFunction;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

/** function-lookup */
public class FunctionLookup extends SimpleFunction {
  private static final SequenceType[] SIGNATURE = { SequenceType.atomicSingleType((short) 332),
      SequenceType.atomicSingleType((short) 305) };

  public boolean checkNargs(int argc) {
    return argc == 2;
  }

  public SequenceType getResultType() {
    return SequenceType.anyFunctionTest((short) 1);
  }

  protected XQueryValueIf call(final ExprInfo info, final XQueryContext context, final XQueryValueIf[] args) {
    // Both arguments are checked against their expected type codes. If either check fails, control
    // falls through to the final null return and no error is raised.
    if (args[0] != null && args[0].getNodeType() == 332) {
      QName qname = args[0].asQName();
      if (args[1] != null && args[1].getNodeType() == 305) {
        int arity = args[1].asInt();

        XQueryContext subContext = null;
        /*
         * NamespaceTable.Scope is set when the QName names a type constructor function,
         * e.g. function-lookup(xs:QName('xs:string'), 1)
         */
        NamespaceTable.Scope newTable = null;

        SchemaManager schemaManager = null;
        FunctionIf builtinFunction = null;
        UserFunctionDef userFunction = null;
        JavaModule mod = null;

        boolean schemaBased = false;
        boolean imported = false;
        boolean contextDependentBuiltin = false;

        String prefix = qname.getPrefix();
        String namespace = qname.getNamespaceURI();
        // A QName in the functions namespace with a prefix other than "fn" is rebuilt as the
        // canonical fn QName, so that Builtins and FunctionLibrary lookups match it.
        if ("http://www.w3.org/2005/xpath-functions".equals(namespace) && !"fn".equals(prefix)) {
          qname = NamespaceTable.qnInFN(qname.getLocalPart());
        }

        // These four built-in kinds set only contextDependentBuiltin. The type, library, user and
        // Java lookups in the else branch are all skipped, and builtinFunction stays null.
        Builtins.BuiltinType bt = Builtins.lookup(qname, arity);
        // Check for explicitly context dependent functions not previous declared
        if (bt == Builtins.BuiltinType.IMPLICIT_CONTEXT_NODE || bt == Builtins.BuiltinType.SOFT_IMPLICIT_CONTEXT_NODE
            || bt == Builtins.BuiltinType.LAST || bt == Builtins.BuiltinType.POSITION) {
          contextDependentBuiltin = true;
        } else {
          short parseTypeCode = XQueryValue.typeFromName(qname);

          // The schema manager is created for every name that is not context-dependent. It is
          // passed to FunctionDefinition even when the name turns out not to be a type.
          schemaManager = new SchemaManager(null, context.getContextLibrary(), context.getStaticContext()
              .getResolver(), context.getSecurityPolicy());
          // A name counts as a constructor when it is a primitive type name used with arity 1, or
          // when the schema knows it at any arity. Setting newTable also satisfies the creation
          // test below.
          if ((arity == 1 && parseTypeCode != 0) // primitive type conversion function
              || schemaManager.getSchemaType(qname) != null) {
            schemaBased = true;
            newTable = new NamespaceTable(null).getScope();
          }

          if (!schemaBased) {
            builtinFunction = FunctionLibrary.find(qname, arity);
            // No FunctionIf found for built-in function declaration
            if (builtinFunction == null
                && ("http://www.w3.org/2005/xpath-functions".equals(namespace)
                    || "http://www.w3.org/2005/xpath-functions/math".equals(namespace))) {
              return null;
            }

            if (builtinFunction == null) {
              // find in this module
              userFunction = getUserFunction(context, qname, arity);

              if (userFunction == null) {
                // find in imported library modules with this namespace
                subContext = context.getStaticContext().getSubContext(namespace);
                // Library modules are walked through getSubContext(namespace), and the first user
                // function with the same name and arity wins. imported records that it came from
                // another module.
                while (subContext != null) {
                  userFunction = getUserFunction(subContext, qname, arity);
                  if (userFunction != null) {
                    imported = true;
                    break;
                  }
                  subContext = subContext.getSubContext(namespace);
                }
              }

              // User defined function not found in local or x-hive function namespace
              if (userFunction == null && ("http://www.w3.org/2005/xquery-local-functions".equals(namespace)
                  || "http://www.x-hive.com/2001/08/xquery-functions".equals(namespace))) {
                return null;
              }

              if (userFunction == null) {
                String className = null;
                // The class name is the namespace with the 5-character "java:" prefix removed, so
                // "java:a.B" gives "a.B". Any other namespace leaves className null, and the
                // lookup ends with null.
                if (namespace != null && namespace.startsWith("java:")) {
                  className = namespace.substring(5);
                }
                if (className != null) {
                  // check security
                  if (!context.getSecurityPolicy().allowMinetraJava(className)) {
                    throw new MinetraXQuerySecurityException(info, "XQST0073", "Query not allowed to import Java module "
                        + namespace);
                  }
                  try {
                    mod = ModuleImportHelper.loadJavaModule(info, namespace, className, context
                        .getContextLibrary());
                  } catch (MinetraXQueryException e) {
                    throw new MinetraXQueryErrorException(info, "XQST0073", e, "Error java module");
                  }
                }
              }
            }
          }
        }

        // create function if it exist
        if (contextDependentBuiltin || builtinFunction != null || newTable != null || userFunction != null
            || mod != null) {
          FunctionDefinition fd = new FunctionDefinition(qname, arity, builtinFunction, userFunction, mod, newTable,
              schemaManager, imported, false);
          return new XQueryFunction(context, null, fd, contextDependentBuiltin);
        }
      }
    }

    return null;
  }

  /**
   * A linear scan over the context's functions that returns the first entry whose name and number
   * of parameters both match. It returns null when there is no match, including on an empty list.
   */
  private UserFunctionDef getUserFunction(XQueryContext context, QName qname, int arity) {
    for (UserFunctionDef de : context.getFunctionList()) {
      if (de.getName().equals(qname)) {
        if (de.getNargs() == arity)
          return de;
      }
    }
    return null;
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
