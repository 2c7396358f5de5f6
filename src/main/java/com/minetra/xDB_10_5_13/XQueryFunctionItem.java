package com.minetra.xDB_10_5_13;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.functions.FunctionDefinition;

import java.util.Stack;

import javax.xml.namespace.QName;

/**
 * A function item bound to the static context it was created in. A non-null arguments array marks
 * a partial application, in which null slots are the parameters still open.
 */
public class XQueryFunctionItem extends TypedValue implements MinetraXQueryFunctionIf {

    private final ExprContext context;
    private final FunctionDefinition functionDef;
    private final boolean contextDependent;
    private Stack<SequenceType> typeStack;
    private XQueryExpr[] arguments;
    private boolean partialApplication;

    /**
     * Creates an XQuery Function Item
     * @param context the static context
     * @param functionDef the wrapped function definition
     * @param contextDependentBuiltin if wrapping a built-in function, then if the function is context dependent (like e.g fts:score)
     */
    public XQueryFunctionItem(ExprContext context, FunctionDefinition functionDef, boolean contextDependentBuiltin) {
        super();
        this.context = context;
        this.functionDef = functionDef;
        contextDependent = contextDependentBuiltin;
        this.typeStack = new Stack<SequenceType>();
    }

    /**
     * @return the static context.
     * It will contain the static context defined at the point where this function is bound to a variable
     */
    public ExprContext getContext() {
        return context;
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public XQueryFunctionItem toFunction() {
        return this;
    }

    @Override
    public QName getName() {
        // A partially applied item has no name, so toString() then prints "null#n".
        if (arguments != null) return null;
        return functionDef.getQName();
    }

    @Override
    public int getArity() {
        // Only the null slots count: arguments {a, null, b, null} give arity 2.
        if (arguments != null) {
            int numArgs = 0;
            for (int k = 0; k < arguments.length; k++) {
                if (arguments[k] == null) numArgs++;
            }
            return numArgs;
        }
        return functionDef.getArity();
    }

    @Override
    public short getTypeCode() {
        return 600;
    }

    @Override
    public Object atomize() {
        // Function items can never be atomized.
        throw new MinetraXQueryErrorException(null, "FOTY0013", "The sequence to be atomized contains a function item: " + toString());
    }

    public FunctionDefinition getFunctionDef() {
        return functionDef;
    }

    /**
     * @return true if the function is context dependent (like e.g fn:root())
     */
    public boolean isContextDependent() {
        return contextDependent;
    }

    public boolean isPartialApplication() {
        return partialApplication;
    }

    public void setPartialApplication(boolean partialFunctionApplication) {
        this.partialApplication = partialFunctionApplication;
    }

    /**
     *
     * @return the arguments that are bound to this function using a partial function application
     */
    public XQueryExpr[] getArguments() {
        return this.arguments;
    }

    /**
     *
     * @param arguments the arguments that are bound to this function using a partial function application
     */
    public void setArguments(XQueryExpr[] arguments) {
        this.arguments = arguments;
    }

    @Override
    public String getXQueryTypeName() {
        return "function(*)";
    }

    @Override
    public short getNodeType() {
        return 600;
    }

    /**
     *
     * @return the result type of the function (when you need the type of the item, use #getEffectiveSequenceType() instead. This will give you the superset of all possible sequencetypes)
     */
    public SequenceType getResultType() {
        // The most recently pushed type takes precedence over the definition's own result type.
        if (typeStack.empty() == false) {
            SequenceType sequenceType = typeStack.peek();
            return sequenceType.getItemType().getResultType();
        }
        return functionDef.getResultType();
    }

    /**
     * Returns the signature of the function, without the arguments bound by a partial function application.
     * @return the signature of the function
     */
    public SequenceType[] getSignature() {
        SequenceType[] signature;
        if (typeStack.empty() == false) {
            SequenceType sequenceType = typeStack.peek();
            signature = sequenceType.getItemType().getSignature();
        } else {
            signature = functionDef.getSignature();
        }

        // Keeps only the parameters whose argument slot is null, in order. Parameters beyond
        // arguments.length are dropped.
        if (arguments != null) {
            int arity = getArity();
            SequenceType[] newSignature = new SequenceType[arity];
            int index = 0;
            for (int k = 0; k < signature.length; k++) {
                if (k < arguments.length && index < arity && arguments[k] == null) {
                    newSignature[index] = signature[k];
                    index++;
                }
            }
            signature = newSignature;
        }

        return signature;
    }

    /**
     * Allow signature to be cast on the given sequencetype so that the type-system knows what kind of function-items it can contain
     * @param sequenceType the cast type
     */
    public void pushSignatureType(SequenceType sequenceType) {
        // Entries are never popped here, and the stack is shared with every copy made by
        // copyFunction and importInto, so a push on one affects all of them.
        this.typeStack.push(sequenceType);
    }

    /**
     *
     * @return the type of the function, considering any type definitions put on the function signature using e.g as / instance of like function(xs:integer, fn:x()) as h:pie
     */
    public SequenceType getEffectiveSequenceType() {
        if (typeStack.empty() == false) {
            return typeStack.peek();
        } else {
            return SequenceType.functionType(getSignature(), getResultType(), (short) 0);
        }
    }

    /**
     * Copies a function item, so that it refers to the given context instead of the static context where it was defined:
     * let $function := function($x) { $context }
     * let $context := "hello"
     *
     * $function(134) = 'hello'
     *
     * @return the copied function item
     */
    public static XQueryFunctionItem copyFunction(XQueryFunctionItem function, ExprContext currentContext) {
        // Bindings from the function's own context are preserved in the clone of the current
        // context.
        ExprContext copyContext = currentContext.cloneAndPreserveOldBindings(function.getContext());
        XQueryFunctionItem copy = new XQueryFunctionItem(copyContext, function.functionDef, function.contextDependent);
        // The arguments array is shared, not copied.
        copy.setArguments(function.arguments);
        copy.typeStack = function.typeStack; // the type stack is shared, not copied
        copy.setPartialApplication(function.partialApplication);
        return copy;
    }

    public final Session getSession() {
        return context.getSession();
    }

    @Override
    public ItemValue bindSession(Session session) {
        return importInto(session, (boolean[])null);
    }

    /*
     * copy the cached and used data to a new session
     */
    public ItemValue importInto(Session session, boolean[] usedVarAddresses) {
        ExprContext importedContext = context;
        // Only the statics and dynamic variables marked in usedVarAddresses are carried into the
        // new session.
        importedContext = importedContext.importInto(session, true, true, usedVarAddresses); //copy used statics and used dynamic variables
        XQueryFunctionItem importedFunction = new XQueryFunctionItem(importedContext, functionDef, this.contextDependent);
        importedFunction.setArguments(arguments);
        importedFunction.typeStack = typeStack; // the type stack is shared, not copied
        importedFunction.setPartialApplication(partialApplication);
        return importedFunction;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getName());
        sb.append('#');
        sb.append(getArity());
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Based on the definition alone, so items that differ only in bound arguments or context
        // hash alike.
        return functionDef.hashCode();
    }

    @Override
    public MinetraXQueryFunctionIf asFunction() {
        return toFunction();
    }

}
