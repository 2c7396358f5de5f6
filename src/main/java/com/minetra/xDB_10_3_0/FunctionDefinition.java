/*
 * Pairs a function's QName and arity with whichever implementation fields it was built with, such
 * as a builtin function, a nested definition, a Java bridge, a namespace scope and a schema
 * manager. Result type and parameter signature are derived from the first of these that is set,
 * checking the nested definition, then the builtin, then the scope. The constructor normalizes the
 * prefix of names in the standard XPath functions namespace, and hashCode mixes the arity with the
 * QName's hash.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.parser.NamespaceResolver;

import javax.xml.namespace.QName;

/**
 * Holds a function definition, irrespective of it being built-in, user written or 
 *  external or Java function
 */
public class FunctionDefinition {
    
    /**
     * Not final because normalizeQName assigns it from the constructor.
     */
    private QName qname;
    private final int argc;
    private final BuiltinFunction builtinFunction;
    private final com.minetra.xDB_10_3_0.FunctionDefinition userFunction;
    private final JavaBridge javaModule;
    private final NamespaceResolver.NamespaceScope scope;
    private final com.minetra.xquery.parser.SchemaManager schemaManager;
    private final boolean imported;
    private final boolean tailCallable;
    
    public FunctionDefinition(QName qname, int argc, BuiltinFunction builtinFunction, com.minetra.xDB_10_3_0.FunctionDefinition userFunction, JavaBridge javaModule, NamespaceResolver.NamespaceScope scope, com.minetra.xquery.parser.SchemaManager schemaManager, boolean imported, boolean tailCallable) {
        normalizeQName(qname);
        this.argc = argc;
        this.builtinFunction = builtinFunction;
        this.userFunction = userFunction;
        this.javaModule = javaModule;
        this.scope = scope;
        this.schemaManager = schemaManager;
        this.imported = imported;
        this.tailCallable = tailCallable;
    }

    /**
     * A QName in the XPath functions namespace with another prefix, e.g. an empty one, is rebuilt
     * with prefix "fn"; other namespaces are kept as given, and since QName equality ignores the
     * prefix only its display changes.
     */
    private void normalizeQName(QName qname) {
        if (qname.getNamespaceURI().equals("http://www.w3.org/2005/xpath-functions") && !"fn".equals(qname.getPrefix())) {
            qname = new QName("http://www.w3.org/2005/xpath-functions", qname.getLocalPart(), "fn");
        }
        this.qname = qname;
    }

    public QName getQName() {
        return qname;
    }

    public int getArgc() {
        return argc;
    }
    
    public BuiltinFunction getBuiltinFunction() {
        return builtinFunction;
    }
    
    public com.minetra.xDB_10_3_0.FunctionDefinition getUserFunction() {
        return userFunction;
    }
    
    public JavaBridge getJavaModule() {
        return javaModule;
    }
    
    public NamespaceResolver.NamespaceScope getScope() {
        return scope;
    }
    
    public com.minetra.xquery.parser.SchemaManager getSchemaManager() {
        return schemaManager;
    }
    
    public boolean isImported() {
        return imported;
    }
    
    /**
     * Only a builtin that is an XQueryFunction contributes a type; any other builtin gives null,
     * and a definition with only a scope gets a node-test type built from its own qname.
     */
    public SequenceType getResultType() {
        if (userFunction != null) {
            return userFunction.getResultType();
        } else if (builtinFunction != null) {
            if (builtinFunction instanceof XQueryFunction) {
                XQueryFunction tcf = (XQueryFunction) builtinFunction;
                return tcf.getResultType();
            }
        } else if (scope != null) {
            return SequenceType.nodeTest((short) 348, null, qname, (short) 3, false);
        }
        return null;
    }

    /**
     * Same order as getResultType: the nested definition's signature, else the builtin's parameter
     * types for this arity, else a one-element array with the atomic type whose code AtomicValue
     * derives from the qname.
     */
    public SequenceType[] getSignature() {
        if (userFunction != null) {
            return userFunction.getSignature();
        } else if (builtinFunction != null) {
            if (builtinFunction instanceof XQueryFunction) {
                XQueryFunction tcf = (XQueryFunction) builtinFunction;
                return tcf.getParameterTypes(argc);
            } 
        } else if (scope != null) {
            return new SequenceType[]{ SequenceType.atomicType(AtomicValue.typeCodeFor(qname), (short) 0) };
        }
        return null;
    }

    @Override
    public int hashCode() {
        // For arity 2 this is 31 + 62 + qname.hashCode(), i.e. 93 plus the QName hash, which uses
        // namespace and local part but not the prefix.
        return 31 + argc * 31 + qname.hashCode();
    }
}
