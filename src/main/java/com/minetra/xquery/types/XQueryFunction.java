package com.minetra.xquery.types;

import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.FunctionDefinition;

import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * A function item as used by inline or named functions. The function body is
 * contained in the FunctionDefinition.
 */
public class XQueryFunction extends XQueryValue implements MinetraXQueryFunctionIf {	
	
	/**
	 * The context of this function
	 */
	private final QueryContext2 context;
	
	/**
	 * The FunctionDefinition that contains the evaluation code of this function
	 */
	private final FunctionDefinition functionDefinition;
	
	/**
	 * If the function is a context dependent native function, this is true.
	 */
	private final boolean contextDependentBuiltin;
	
	/**
	 * The list of types that have been assigned to the function through
	 * type wrapping. The type on top of the stack overrides the result type
	 * and signature of the function definition.
	 */
	private final Stack<SequenceType> coercedTypes;
	
	/**
	 * Constructs a new function
	 *
	 * @param context The context of the function
	 * @param typeInfo The type info of the function
	 * @param functionDef The FunctionDefinition that will be evaluated at runtime
	 * @param contextDependantBuiltin A boolean to indicate a context dependent native function
	 */
	public XQueryFunction(final QueryContext2 context, final TypeInfo typeInfo, final FunctionDefinition functionDef, final boolean contextDependantBuiltin)
	{
		super(typeInfo);
		this.context = context;
		this.functionDefinition = functionDef;
		this.contextDependentBuiltin = contextDependantBuiltin;
		// Each function item gets its own empty coercion stack. Wrapping one item leaves other
		// items built from the same definition unaffected.
		this.coercedTypes = new Stack<SequenceType>();
	}
	
	public QueryContext2 getContext() {
		return context;
	}
	
	/**
	 * We are indeed a function
	 */
	@Override
	public boolean isFunction() {
		return true;
	}
	
	@Override
	public XQueryFunction asFunction() {
		return this;
	}
	
	/**
	 * Returns the name of a function if there is any
	 */
	@Override
	public QName getName() {
		return functionDefinition.getQName();
	}

	/**
	 * Returns the arity of the function
	 */
	@Override
	public int getArity() {		
		return functionDefinition.getArgCount();
	}
	
	/**
	 * @see com.minetra.xquery.types.XQueryValue#getBaseType()
	 */
	@Override
	public short getBaseType() {
		return XQueryValueIf.FUNCTION;
	}
	
	public FunctionDefinition getFunctionDefinition() {
		return functionDefinition;
	}
	
	public boolean isContextDependentBuiltin() {
		return contextDependentBuiltin;
	}
	
	/**
	 * Returns the XQuery type name of a function item.
	 */
	@Override
	public String getXQueryTypeName() {
		return "function(*)";
	}
	
	/**
	 * @see com.minetra.xquery.types.XQueryValueIf#getNodeType()
	 */
	@Override
	public short getNodeType() {
		return XQueryValueIf.FUNCTION;
	}
	
	/**
	 * Returns the result type, either due to a coercion, or from the function definition
	 */
	public SequenceType getResultType() {
		// Once wrapped, the result type is read from the top type's function test instead of the
		// definition.
		if (!coercedTypes.empty()) {
			final SequenceType sequenceType = coercedTypes.peek();
			return sequenceType.getFunctionTest().getResultType();
		}
		return functionDefinition.getResultType();
	}
	
	/**
	 * Returns the signature, either due to a coercion, or from the function definition
	 */
	public SequenceType[] getSignature() {
		// Once wrapped, the signature is likewise read from the top type's function test.
		if (!coercedTypes.empty()) {
			final SequenceType sequenceType = coercedTypes.peek();
			return sequenceType.getFunctionTest().getSignature();
		}
		return functionDefinition.getSignature();
	}
	
	/**
	 * Wraps a function in type information by a type check
	 */
	public void typeWrap(final SequenceType sequenceType) {
		// Wrappings accumulate and nothing in this class pops them. Only the latest pushed type
		// governs the result type, the signature and getSequenceType.
		coercedTypes.push(sequenceType);
	}
	
	/**
	 * Returns the type of the function, either due to a coercion or from the function
	 * definition. If a coercion has been applied, the SequenceType will be return as is
	 * on top of the type stack
	 */
	public SequenceType getSequenceType() {
		if (!coercedTypes.empty()) {
			return coercedTypes.peek();
		}
    	// This is reached only with an empty stack, so the signature and result type used here are
    	// the definition's own.
    	return SequenceType.functionType(this.getSignature(), this.getResultType(), (short) 0);
	}
	
	/**
	 * Returns the string representation of the function, its QName and the arity
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		// A null name is appended as the text "null".
		sb.append(getName());
		sb.append('#');
		sb.append(getArity());
		
		return sb.toString();
	}
	
	/**
	 * The hash code is that of the function definition.
	 */
	@Override
	public int hashCode() {		
		// Only the definition feeds the hash, so items sharing one definition hash alike, whatever
		// their context or wrappings.
		return this.functionDefinition.hashCode();
	}
}
