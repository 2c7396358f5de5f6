package com.minetra.xquery.context;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.Visitable;
import com.minetra.xquery.XQueryExpr;

import java.util.LinkedHashSet;

import javax.xml.namespace.QName;

/**
 * Holds a declared function. Body, signature, result type, local variable count and argument slots
 * are filled in by setters after construction, so they read null or zero until then.
 */
public class FunctionDefinition implements Visitable {

    private final XQueryStackTraceElement info;

    private final QName qname;

    private final int argCount;

    private final boolean updating;

    private XQueryExpr body;

    /**
     * The number of local variables this function uses.
     */
    private int localVarCount;

    /**
     * The signature of the arguments of this function.
     */
    private SequenceType[] signature;

    /**
     * The result type of this function
     */
    private SequenceType resultType;

    /**
     * Whether this function is implemented outside the query
     */
    private final boolean external;

    /**
     * Whether this function was imported from another module
     */
    private final boolean imported;

    /**
     * The names of all arguments of this function
     */
    private final LinkedHashSet<QName> argNames;

    /**
     * Whether this function has been resolved already
     */
    private boolean resolved;

    /**
     * Whether this is a private function or not
     */
    private final boolean privateFunction;

    /**
     * Whether this is an inline function
     */
    private final boolean inlineFunction;

    /**
     * Array that tracks which slots in the variable stack correspond to the function arguments
     */
    private int[] varAddresses;

    /**
     * Creates a function definition; the argument count is taken from the number of argument names.
     */
    public FunctionDefinition(final XQueryStackTraceElement info, final QName name, final LinkedHashSet<QName> args, final boolean updating, final boolean external, final boolean imported, final boolean privateFunctionDef, final boolean inlineFunction) {
        this.info = info;
        qname = name;
        argNames = args;
        // Counted once here, so later changes to the passed set do not update argCount, although
        // getArgNames returns that same set. A set holds each name once, so duplicates cannot be
        // counted.
        argCount = args.size();
        this.updating = updating;
        this.external = external;
        this.imported = imported;
        this.privateFunction = privateFunctionDef;
        this.inlineFunction = inlineFunction;
        varAddresses = null;
    }

    public QName getName() {
        return qname;
    }

    public LinkedHashSet<QName> getArgNames() {
        return argNames;
    }

    public int getArgCount() {
        return argCount;
    }

    public XQueryExpr getBody() {
        return body;
    }

    public int getLocalVarCount() {
        return localVarCount;
    }

    public void setLocalVarCount(final int localVarCount_) {
        localVarCount = localVarCount_;
    }

    public SequenceType[] getSignature() {
        return signature;
    }

    public int[] getVarAddresses() {
        return varAddresses;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setVarAddresses(final int[] varAddresses) {
        this.varAddresses = varAddresses;
    }

    public void setSignature(final SequenceType[] signature) {
        this.signature = signature;
    }

    public SequenceType getResultType() {
        return resultType;
    }

    public void setResultType(final SequenceType resultType) {
        this.resultType = resultType;
    }

    /**
     * Equal when name and argument count match. Body, types and flags are ignored, and definitions
     * that differ only in arity are distinct.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof FunctionDefinition) {
            final FunctionDefinition other = (FunctionDefinition) o;
            return other.argCount == argCount && other.qname.equals(qname);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals: it uses only the name and the argument count.
        return qname.hashCode() + argCount;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isPrivate() {
        return privateFunction;
    }

    public boolean isInlineFunction() {
        return inlineFunction;
    }

    public void setBody(final XQueryExpr body) {
        this.body = body;
    }

    public XQueryStackTraceElement getStackTraceInfo() {
        return info;
    }

    @Override
    public void accept(final ExprVisitor.AttributeWriter visitor) {
        visitor.writeAttribute("qname", qname);
        visitor.writeAttribute("nargs", argCount);
        visitor.writeAttribute("args", argNames);
    }

    @Override
    public void accept(final ExprVisitor visitor) {
        // body is null until setBody, so visiting before that passes null to the visitor.
        visitor.visit(body);
    }

    @Override
    public String getElementName() {
        return "function-definition";
    }

    @Override
    public String toString() {
        return qname + "/" + argCount;
    }

    public boolean isResolved() {
        return resolved;
    }

    /**
     * One-way: nothing resets resolved.
     */
    public void markResolved() {
        resolved = true;
    }

}
