package com.minetra.xDB_10_3_0;

import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * Function item, of the function(*) type.
 */
public class FunctionItem2 extends AtomicValue implements MinetraXQueryFunctionIf
{
	private final XQueryContext context;
	private final FunctionDeclaration functionDef;
	private final boolean contextDependentBuiltin;
	/**
	 * The most recently pushed type overrides the declaration's result type and signature. Nothing
	 * in this class pops it.
	 */
	private final Stack<SequenceType> typeStack;

	public FunctionItem2(XQueryContext context, TypeInfo typeInfo, FunctionDeclaration functionDef,
			boolean contextDependentBuiltin)
	{
		super(typeInfo);
		this.context = context;
		this.functionDef = functionDef;
		this.contextDependentBuiltin = contextDependentBuiltin;
		this.typeStack = new Stack<SequenceType>();
	}

	public XQueryContext getContext()
	{
		return context;
	}

	@Override
	public boolean isFunction()
	{
		return true;
	}

	@Override
	public FunctionItem2 asFunction()
	{
		return this;
	}

	@Override
	public QName getName()
	{
		return functionDef.getQName();
	}

	@Override
	public int getArity()
	{
		return functionDef.getArgc();
	}

	@Override
	public short getValueType()
	{
		return 600;
	}

	public FunctionDeclaration getFunctionDef()
	{
		return functionDef;
	}

	public boolean isContextDependentBuiltin()
	{
		return contextDependentBuiltin;
	}

	@Override
	public String getXQueryTypeName()
	{
		return "function(*)";
	}

	@Override
	public short getNodeType()
	{
		return 600;
	}

	public SequenceType getResultType()
	{
		// With no type pushed, the declaration's own result type applies.
		if (!typeStack.empty())
		{
			SequenceType sequenceType = typeStack.peek();
			return sequenceType.getFunctionType().getResultType();
		}
		return functionDef.getResultType();
	}

	public SequenceType[] getSignature()
	{
		if (!typeStack.empty())
		{
			SequenceType sequenceType = typeStack.peek();
			return sequenceType.getFunctionType().getSignature();
		}
		return functionDef.getSignature();
	}

	public void pushType(SequenceType sequenceType)
	{
		typeStack.push(sequenceType);
	}

	@Override
	public String toString()
	{
		// Prints name#arity, for example f#2. A namespaced QName prints as {uri}local.
		StringBuffer sb = new StringBuffer();
		sb.append(this.getName());
		sb.append('#');
		sb.append(this.getArity());
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		// Depends only on the declaration, so items for the same declaration hash alike whatever
		// their context or pushed types.
		return functionDef.hashCode();
	}
}
