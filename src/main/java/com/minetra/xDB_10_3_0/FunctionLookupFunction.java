/*
 * Resolves a function name and an arity to a function item, or to an empty result when nothing
 * matches. Lookup runs in a fixed order: builtins that need the focus, then type constructors
 * known by atomic type code or by a SchemaManager, then the builtin registry, then user functions
 * in the context and in its chain of imported sub-contexts, and last a java: module. The first
 * match stops the search and is wrapped in a FunctionDeclaration inside a FunctionItem2. Security
 * and module load failures throw XQST0073 errors, while every other miss returns null.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Builtins;
import com.minetra.xquery.parser.ModuleImportResolver;
import com.minetra.xquery.parser.NamespaceResolver;
import com.minetra.xquery.parser.SchemaManager;

import javax.xml.namespace.QName;

public class FunctionLookupFunction extends EagerBuiltinFunction {
    /**
     * Types of the name and arity arguments, in that order; evaluate checks the same two type
     * codes itself.
     */
    private static final SequenceType[] argumentTypes = {
            SequenceType.atomicSingleType((short) 332),
            SequenceType.atomicSingleType((short) 305)
    };

    @Override
    public boolean isValidArity(int numArgs) {
        return numArgs == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ofKind((short) 1);
    }

    @Override
    protected Item evaluate(ExprInfo exprInfo, XQueryContext context, Item[] args) {
        // An absent or wrongly typed argument gives an empty result rather than a type error.
        if (args[0] == null || args[0].getNodeType() != 332) {
            return null;
        }
        QName functionName = args[0].asQName();

        if (args[1] == null || args[1].getNodeType() != 305) {
            return null;
        }

        int numArgs = args[1].asInt();

        String functionNamespace = functionName.getNamespaceURI();
        com.minetra.xquery.context.FunctionDefinition userFunction = null;

        NamespaceResolver.Scope xhqNamespaceScope = null;
        SchemaManager anonymousMod = null;

        BuiltinFunction builtinFunction = null;
        JavaBridge javaModule = null;

        boolean imported = false;
        boolean needContext = false;

        // An fn-namespace name written with any prefix other than "fn" is rebuilt from its local
        // part, so all later lookups see the name NamespaceResolver.fnName produces.
        if ("http://www.w3.org/2005/xpath-functions".equals(functionNamespace)
                && !"fn".equals(functionName.getPrefix())) {
            functionName = NamespaceResolver.fnName(functionName.getLocalPart());
        }

        //Look if it's a builtin function
        Builtins.BuiltinType type = Builtins.lookup(functionName, numArgs);

        // These builtin kinds need the dynamic focus, so only needContext is set and every other
        // lookup is skipped; the declaration then carries no function at all.
        if (type == Builtins.BuiltinType.IMPLICIT_CONTEXT_NODE
                || type == Builtins.BuiltinType.SOFT_IMPLICIT_CONTEXT_NODE
                || type == Builtins.BuiltinType.LAST
                || type == Builtins.BuiltinType.POSITION) {
            needContext = true;
        } else {

            // At this point, it may be a schema type, so we look up a Schema manager
            // to check if there is a schema type that corresponds to the QName
            short atomicType = TypeCodes.typeCodeOf(functionName);

            anonymousMod = new SchemaManager(null,
                    context.getContextLibrary(),
                    context.getStaticContext().getResolver(),
                    context.getSecurityPolicy());
            // A name counts as a type constructor when it has one argument and a nonzero atomic
            // type code, or when the SchemaManager knows the type. The fresh namespace scope then
            // marks the result as a constructor and skips the function searches below.
            if ((numArgs == 1 && atomicType != 0)
                    || anonymousMod.lookupType(functionName) != null) {
                NamespaceResolver nsResolver = new NamespaceResolver(null);
                xhqNamespaceScope = nsResolver.getScope();
            }

            if (xhqNamespaceScope == null) {
                builtinFunction = FunctionRegistry.lookup(functionName, numArgs);

                // A name in the fn or math namespace that the registry lacks is never looked up
                // among user or Java functions.
                if (builtinFunction == null &&
                        ("http://www.w3.org/2005/xpath-functions".equals(functionNamespace)
                                || "http://www.w3.org/2005/xpath-functions/math".equals(functionNamespace))) {
                    return null;
                }

                if (builtinFunction == null) {
                    // The current context is searched first; only on a miss does the loop follow
                    // each sub-context for the namespace, and imported records that the match came
                    // from one of them.
                    userFunction = findUserFunction(context, functionName, numArgs);
                    if (userFunction == null) {
                        //Try the imported modules
                        XQueryContext subContext = context.getStaticContext().getSubContext(functionNamespace);
                        while (subContext != null) {
                            userFunction = findUserFunction(subContext, functionName, numArgs);
                            if (userFunction != null) {
                                imported = true;
                                break;
                            }
                            subContext = subContext.getSubContext(functionNamespace);
                        }
                    }
                    // Names in these two namespaces never fall back to Java modules.
                    if (userFunction == null && ("http://www.w3.org/2005/xquery-local-functions".equals(functionNamespace)
                        || "http://www.x-hive.com/2001/08/xquery-functions".equals(functionNamespace))) {
                        return null;
                    }
                    if (userFunction == null) {
                        String javaModuleClass = null;
                        // For example, the namespace "java:my.pkg.Tools" gives the class name
                        // "my.pkg.Tools"; any other namespace leaves javaModuleClass null and
                        // nothing is loaded.
                        if (functionNamespace != null && functionNamespace.startsWith("java:")) {
                            javaModuleClass = functionNamespace.substring(5);
                        }
                        if (javaModuleClass != null) {
                            // The security policy is checked before the class is loaded, so a
                            // denied module is never touched.
                            if (!context.getSecurityPolicy().allowMinetraJava(javaModuleClass)) {
                                throw new MinetraXQuerySecurityException(exprInfo, "XQST0073",
                                        "Query not allowed to import Java module " + functionNamespace);
                            }
                            try {
                                javaModule = ModuleImportResolver.loadJavaModule(exprInfo, functionNamespace,
                                        javaModuleClass, context.getContextLibrary());
                            } catch (MinetraXQueryException e) {
                                throw new MinetraXQueryErrorException(exprInfo, "XQST0073", e, "Error java module");
                            }
                        }
                    }
                }
            }
        }

        // Reached with nothing found, for example a user namespace with no matching function and
        // no java: prefix.
        if (xhqNamespaceScope == null &&
                builtinFunction == null &&
                userFunction == null &&
                javaModule == null &&
                !needContext) {
            return null;
        }

        // At most one of builtinFunction, userFunction, javaModule and xhqNamespaceScope is set;
        // anonymousMod is set on every path except the one that needs context.
        FunctionDeclaration functionDeclaration = new FunctionDeclaration(functionName,
                numArgs,
                builtinFunction,
                userFunction,
                javaModule,
                xhqNamespaceScope,
                anonymousMod,
                imported,
                false);
        return new FunctionItem2(context, null, functionDeclaration, needContext);
    }

    /**
     * Linear scan that returns the first function whose QName and argument count both match, or
     * null. QName equality compares namespace URI and local part, so the prefix does not matter.
     */
    private com.minetra.xquery.context.FunctionDefinition findUserFunction(XQueryContext context, QName name, int numArgs) {
        com.minetra.xquery.context.FunctionDefinition fd = null;
        for (com.minetra.xquery.context.FunctionDefinition userFunction : context.getFunctionList()) {
            if (userFunction.getName().equals(name) && userFunction.getArgCount() == numArgs) {
                fd = userFunction;
                break;
            }
        }
        return fd;
    }

    /**
     * The same two types are returned for any arity, since only arity 2 is valid.
     */
    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return FunctionLookupFunction.argumentTypes;
    }
}
