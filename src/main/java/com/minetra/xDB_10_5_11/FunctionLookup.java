/*
 * Implements lookup of a function by name and arity, returning a function item or the empty
 * sequence. evaluate normalises a standard-namespace name to the fn prefix and classifies it with
 * the builtin table. It then tries, in order, a type-constructor scope, the function registry,
 * user functions in this context, user functions in sub-contexts for the namespace, and finally a
 * Java module named by a java: namespace. Whatever is found is packed into one FunctionDefinition
 * and wrapped in a FunctionItem. Context-dependent builtins may take a third argument, which
 * becomes their context item.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.functions.BuiltinFunction;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.functions.FunctionDefinition;
import com.minetra.xquery.functions.FunctionRegistry;
import com.minetra.xquery.parser.Builtins;
import com.minetra.xquery.parser.ModuleImporter;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.parser.SchemaImporter;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

public class FunctionLookup extends EagerArgsFunction
{
    private static final SequenceType[] argTypes;
    private static final SequenceType[] extendedArgTypes;

    @Override
    public boolean acceptsArgCount(final int argc) {
        return argc == 2 || argc == 3;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.anyFunctionTest((short)1);
    }

    @Override
    protected XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        // A missing or non-QName name gives the empty sequence rather than an error.
        if (args[0] == null || args[0].getNodeType() != MinetraXQueryValueIf.QNAME) {
            return null;
        }
        QName qname = args[0].asQName();
        XQueryExpr contextItem = null;
        // A missing or non-integer arity skips every lookup and falls through to the final return
        // null.
        if (args[1] != null && args[1].getNodeType() == MinetraXQueryValueIf.INTEGER) {
            int arity = args[1].asInt();
            final String namespace = qname.getNamespaceURI();
            XQueryFunctionDefinition userFunction = null;
            NamespaceContext2.PrefixScope scope = null;
            BuiltinFunction builtinFunction = null;
            JavaModule mod = null;
            boolean imported = false;
            boolean contextDependentBuiltin = false;
            // A name in the standard function namespace with any prefix other than fn is rewritten
            // to the fn QName, so the lookups below use the fn form.
            if ("http://www.w3.org/2005/xpath-functions".equals(namespace) && !"fn".equals(qname.getPrefix())) {
                qname = NamespaceContext2.fnQName(qname.getLocalPart());
            }
            final Builtins.BuiltinType bt = Builtins.resolve(qname, arity);
            // Context-dependent builtins take the optional third argument as their context item
            if (bt == Builtins.BuiltinType.IMPLICIT_CONTEXT_NODE || bt == Builtins.BuiltinType.SOFT_IMPLICIT_CONTEXT_NODE || bt == Builtins.BuiltinType.LAST || bt == Builtins.BuiltinType.POSITION) {
                contextDependentBuiltin = true;
                if (args.length == 3) {
                    contextItem = new SingleValueExpr(info, args[2]);
                    // The supplied context item counts as one extra argument in every lookup
                    // below; e.g. a context-dependent builtin requested at arity 0 with a third
                    // argument is then looked up at arity 1.
                    ++arity;
                }
            }
            final short typeCode = AtomicValue2.typeCodeFor(qname);
            final SchemaImporter schemaManager = new SchemaImporter(null, context.getContextLibrary(), context.getStaticContext().getResolver(), context.getSecurityPolicy());
            // An atomic type name requested with arity 1, or any name the schema importer finds a
            // type definition for, resolves to a constructor scope and skips every other lookup.
            if ((arity == 1 && typeCode != 0) || schemaManager.getTypeDefinition(qname) != null) {
                scope = new NamespaceContext2(null).getScope();
            }
            if (scope == null) {
                // Registry builtins are tried first, then user functions in this context, then
                // those in sub-contexts for the same namespace; the first hit wins.
                builtinFunction = FunctionRegistry.getFunction(qname, arity);
                if (builtinFunction == null) {
                    userFunction = this.findUserFunction(context, qname, arity);
                    if (userFunction == null) {
                        // Walks the chain of sub-contexts for the namespace, and a hit there marks
                        // the function as imported.
                        for (QueryContext2 subContext = context.getStaticContext().getSubContext(namespace); subContext != null; subContext = subContext.getSubContext(namespace)) {
                            userFunction = this.findUserFunction(subContext, qname, arity);
                            if (userFunction != null) {
                                imported = true;
                                break;
                            }
                        }
                    }
                    // An unresolved name in the local-function namespace or in this extension
                    // namespace gives the empty sequence without trying a Java module.
                    if (userFunction == null && ("http://www.w3.org/2005/xquery-local-functions".equals(namespace) || "http://www.x-hive.com/2001/08/xquery-functions".equals(namespace))) {
                        return null;
                    }
                    if (userFunction == null) {
                        String className = null;
                        if (namespace != null && namespace.startsWith("java:")) {
                            // The five-character java: prefix is stripped to get the class name.
                            className = namespace.substring(5);
                        }
                        if (className != null) {
                            // The security policy is checked before the module is loaded, and a
                            // refusal raises XQST0073.
                            if (!context.getSecurityPolicy().allowMinetraJava(className)) {
                                throw new MinetraXQuerySecurityException(info, "XQST0073", "Query not allowed to import Java module " + namespace);
                            }
                            try {
                                mod = ModuleImporter.loadJavaModule(info, namespace, className, context.getContextLibrary());
                            }
                            catch (MinetraXQueryException e) {
                                // A load failure is rethrown as XQDY0054 with the cause attached.
                                throw new MinetraXQueryErrorException(info, "XQDY0054", e, "Error java module");
                            }
                        }
                    }
                }
            }
            // A name that the builtin table classifies, but that nothing above resolved, is still
            // returned, flagged as builtin.
            final boolean isBuiltin = scope == null && builtinFunction == null && userFunction == null && mod == null && !contextDependentBuiltin && bt != Builtins.BuiltinType.NONE;
            // When none of the sources matched, the lookup gives the empty sequence.
            if (scope != null || builtinFunction != null || userFunction != null || mod != null || contextDependentBuiltin || isBuiltin) {
                final FunctionDefinition definition = new FunctionDefinition(qname, arity, builtinFunction, userFunction, mod, scope, schemaManager, imported, false, isBuiltin);
                // contextItem stays null unless a third argument was given for a context-dependent
                // builtin.
                definition.setContextItem(contextItem);
                return new FunctionItem(context, definition, contextDependentBuiltin);
            }
        }
        return null;
    }

    private XQueryFunctionDefinition findUserFunction(final QueryContext2 context, final QName qname, final int arity) {
        // Matches on exact name and argument count, and the first definition in list order wins.
        for (final XQueryFunctionDefinition def : context.getFunctionList()) {
            if (def.getName().equals(qname) && def.getArgCount() == arity) {
                return def;
            }
        }
        return null;
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        // Any count other than 2 gets the three-argument signature, since acceptsArgCount allows
        // only 2 or 3.
        if (argc == 2) {
            return FunctionLookup.argTypes;
        }
        return FunctionLookup.extendedArgTypes;
    }

    static {
        argTypes = new SequenceType[] { SequenceType.atomicSingleType(MinetraXQueryValueIf.QNAME), SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER) };
        // The three-argument form adds a node parameter for the optional context item.
        extendedArgTypes = new SequenceType[] { SequenceType.atomicSingleType(MinetraXQueryValueIf.QNAME), SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER), SequenceType.nodeType(XQueryValueIf.NODE, (short)3) };
    }
}
