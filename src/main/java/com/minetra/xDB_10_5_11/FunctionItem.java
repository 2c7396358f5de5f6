/*
 * Makes a function declaration usable as an XQuery value of type function(*), keeping the query
 * context it was created in. Name and arity always come from the declaration. The result type and
 * the signature also come from the declaration until setSequenceType pushes a function type; after
 * that, the most recently pushed type decides both. copyToSession carries the pushed types over
 * and imports the context into another session. The declaration is shared between the original and
 * the copy.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.FunctionDefinition;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * Function item, of the function(*) type.
 */
public class FunctionItem extends AtomicValue2 implements MinetraXQueryFunctionIf
{
	private final QueryContext2 context;
	private final FunctionDefinition functionDef;
	/**
	 * Only stored and reported by this class.
	 */
	private final boolean contextDependentBuiltin;
	/**
	 * The most recently pushed type overrides the declaration's result type and signature. Nothing
	 * in this class pops it.
	 */
	private final Stack<SequenceType> typeStack;

	/**
	 * typeInfo may be null; the shorter constructor passes null.
	 */
	public FunctionItem(QueryContext2 context, TypeInfo typeInfo, FunctionDefinition functionDef,
			boolean contextDependentBuiltin)
	{
		super(typeInfo);
		this.context = context;
		this.functionDef = functionDef;
		this.contextDependentBuiltin = contextDependentBuiltin;
		this.typeStack = new Stack<SequenceType>();
	}

	public QueryContext2 getContext()
	{
		return context;
	}

	@Override
	public boolean isFunction()
	{
		return true;
	}

	@Override
	public FunctionItem asFunction()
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
		return functionDef.getArgCount();
	}

	@Override
	public short getDataModelType()
	{
		return XQueryValueIf.FUNCTION;
	}

	public FunctionDefinition getDefinition()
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
		return XQueryValueIf.FUNCTION;
	}

	public SequenceType getResultType()
	{
		// With no type pushed, the declaration's own result type applies.
		if (!typeStack.empty())
		{
			SequenceType sequenceType = typeStack.peek();
			// Uses only the top entry, so earlier pushes have no effect while a later one is
			// present.
			return sequenceType.getFunctionTest().getResultType();
		}
		return functionDef.getResultType();
	}

	public SequenceType[] getSignature()
	{
		if (!typeStack.empty())
		{
			SequenceType sequenceType = typeStack.peek();
			return sequenceType.getFunctionTest().getSignature();
		}
		return functionDef.getSignature();
	}

	/**
	 * Each call grows the stack. Calling it twice with the same type leaves two equal entries.
	 */
	public void setSequenceType(SequenceType sequenceType)
	{
		typeStack.push(sequenceType);
	}

	public FunctionItem(QueryContext2 context, FunctionDefinition functionDef, boolean contextDependentBuiltin)
	{
		// Supplies null type info to the main constructor.
		this(context, null, functionDef, contextDependentBuiltin);
	}

	/**
	 * @return this function item
	 */
	public FunctionItem getFunction()
	{
		return this;
	}

	/**
	 * A function item made here binds no arguments in advance, so this is always null.
	 */
	public XQueryValue[] getFixedArguments()
	{
		return null;
	}

	public Session getSession()
	{
		return context.getSession();
	}

	/**
	 * Copies the item for use in another session, with its context imported into that session.
	 */
	public FunctionItem copyToSession(Session session, boolean[] usedVarFlags)
	{
		// The context is imported rather than shared, so the copy evaluates against the new
		// session.
		FunctionItem copy = new FunctionItem(context.importInto(session, false, true, usedVarFlags), getSchemaTypeInfo(), functionDef, contextDependentBuiltin);
		// Copying the whole stack keeps the same top entry, so the copy reports the same result
		// type and signature as the original.
		copy.typeStack.addAll(typeStack);
		return copy;
	}

	/**
	 * A function without a name (an inline function) is anonymous.
	 */
	public boolean isAnonymous()
	{
		return functionDef.getQName() == null;
	}

	/**
	 * @return the function type, function(signature) as result type
	 */
	public SequenceType getFunctionType()
	{
		// Built from the two getters above, so a pushed type is reflected here too.
		return SequenceType.functionType(getSignature(), getResultType(), (short) 0);
	}

	@Override
	public String toString()
	{
		// Prints name#arity, for example f#2. A namespaced QName prints as {uri}local.
		StringBuffer sb = new StringBuffer();
		// An anonymous function has a null name, which StringBuffer appends as "null", giving for
		// example "null#2".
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
