/*
 * Expression node for a call to either a native BuiltinFunction or a user-defined XQuery function,
 * one of which is set. Native calls are delegated directly. User calls build a FunctionCallResult,
 * which binds arguments lazily, evaluates the body in a cloned context and resolves tail-call
 * items pulled from the body by swapping in the next body, up to a configured maximum depth. Java
 * stack overflows become XQDY0054 errors, and query errors other than user errors gain a stack
 * trace element listing argument values.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.XQueryStackTraceVariable;
import com.minetra.error.xquery.MinetraStackOverflowException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.error.xquery.MinetraXQueryUserException;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.LazySequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

public class FunctionCall extends XQueryExpr
{
	private final QName qname;
	private final XQueryExpr[] args;
	private final int maxTailCallDepth;
	private final boolean imported;
	// one of the following
	private final BuiltinFunction builtinFunction;
	private final XQueryFunctionDefinition userFunction;
	
	/**
	 * Loads the overflow exception class up front, so raising it later, while the stack is already
	 * exhausted, does not first need class loading; if the class cannot be found, class
	 * initialisation fails.
	 */
	static
	{
			try
			{
				//make sure this exception is loaded and prepared for use
				Class.forName(MinetraStackOverflowException.class.getCanonicalName());
			}
			catch (ClassNotFoundException e)
			{
				throw new MinetraXQueryInternalException("stack overflow exception not found " + e.getMessage());
			}
		}

	public FunctionCall(ExprInfo info, XQueryFunctionDefinition func, XQueryExpr[] args, boolean isImported)
	{
		this(info, func, null, func.getName(), args, isImported);
	}

	public FunctionCall(ExprInfo info, BuiltinFunction function, QName name, XQueryExpr[] args)
	{
		this(info, null, function, name, args, false);
	}
	
	private FunctionCall(ExprInfo info, XQueryFunctionDefinition userFunction, BuiltinFunction builtinFunction, QName name, XQueryExpr[] args, boolean isImported)
	{
		super(info);
		assert builtinFunction != null || userFunction != null;
		this.userFunction = userFunction;
		this.builtinFunction = builtinFunction;
		this.qname = name;
		// Only user functions can be imported; for those, bodies are evaluated in the sub-context
		// of the function name's namespace URI.
		if (userFunction != null)
		{
			this.imported = isImported;
		}
		else
		{
			this.imported = false;
		}
		this.args = args;

		final Settings.OptionNode settings = info.getSettings();
		// The tail-call limit comes from the settings: unset means 10000, and a negative or
		// non-integer value is rejected when the node is constructed.
		String maxTrDepth = settings.getString(null, Settings.Type.MAX_TR_DEPTH);
		if (maxTrDepth != null)
		{
			try
			{
				this.maxTailCallDepth = TypeConverter.parseInt(maxTrDepth);
				if (this.maxTailCallDepth < 0)
					throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH + ", must not be negative");
			}
			catch (MinetraXQueryTypeException e)
			{
				throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH + ", should be an xs:int");
			}
		}
		else
		{
			this.maxTailCallDepth = 10000;
		}
	}


	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered)
	{
		try
		{
			if (this.builtinFunction != null)
			{
				return this.builtinFunction.evaluate(this.exprInfo, context, ordered, this.args);
			}
			return evaluateUserFunction(context, ordered, this.userFunction);
		}
		catch (StackOverflowError soe)
		{
			throw new MinetraStackOverflowException(this.exprInfo, soe, "XQDY0054",
					"Stack overflow in function " + this.qname);
		}
	}

	ResultSequence evaluateUserFunction(QueryContext2 context, boolean ordered, XQueryFunctionDefinition func)
	{
		// The constructor creates the bindings and the first body result eagerly; items are then
		// pulled through nextItem, wrapped in a type check when a result type is declared.
		FunctionCallResult result = new FunctionCallResult(context, ordered);
		// if a type is declared, we must verify the type before returning the result
		if (func.getResultType() != null)
		{
			return result.checkTypeWithArgs(this.exprInfo, "return type of {0}", new Object[]{func.getName()}, func
					.getResultType(), true);
		}
		return result;
	}

	/**
	 * Result of a user function call that runs tail recursion as a loop: currentBody is the
	 * sequence being read, pendingStack holds interrupted bodies still to be finished, and
	 * tailCallDepth counts every tail call made over this result's life and never decreases.
	 */
	public class FunctionCallResult extends ResultSequence
	{
		private final boolean ordered;
		private final LazySequence[] bindings;
		//not really a result sequence but a stack of single items would be good
		private ResultSequence currentBody;

		private int tailCallDepth;
		private final Deque<ResultSequence> pendingStack = new LinkedList<ResultSequence>();

		public FunctionCallResult(QueryContext2 context, boolean ordered)
		{
			super(FunctionCall.this.exprInfo, context);
			QueryContext2 currentContext = context;
			this.ordered = ordered;
			this.bindings = bindArguments(FunctionCall.this.exprInfo, context, ordered, FunctionCall.this.userFunction, FunctionCall.this.args, false);
			if (FunctionCall.this.imported)
			{
				currentContext = context.getSubContext(FunctionCall.this.qname.getNamespaceURI());
			}
			this.currentBody = evaluateBody(currentContext, FunctionCall.this.userFunction, this.bindings);
		}

		private ResultSequence evaluateBody(QueryContext2 funcContext, XQueryFunctionDefinition func, LazySequence[] newBindings)
		{
			// replace bindings entirely with new bindings
			QueryContext2 newContext = funcContext.clone(newBindings, func.isInlineDef());
			return func.getBody().evaluate(newContext, this.ordered);
		}

		@Override
		public XQueryValue nextItem()
		{
			try
			{
				while (true)
				{
					XQueryValue val = this.currentBody.nextItem();
					if (val != null)
					{
						// tail call item
						if (val.getNodeType() == XQueryValueIf.TAIL_CALL)
						{
							// The counter is cumulative, so with the default limit the 10001st
							// tail call within one call result throws.
							this.tailCallDepth++;
							if (this.tailCallDepth > FunctionCall.this.maxTailCallDepth)
								throw new MinetraStackOverflowException(FunctionCall.this.exprInfo, null,
										"Tail recursive function " + FunctionCall.this.qname
												+ " exceeded maximum tail call depth " + FunctionCall.this.maxTailCallDepth);
							TailCallFunction.TailCall tc = (TailCallFunction.TailCall) val;
							// only add pending
							if (!(this.currentBody instanceof OnceIterator))
							{
								// Other bodies may still hold items after the tail call, so they
								// are resumed once the new body is exhausted; a OnceIterator has
								// already given its single item and is dropped.
								this.pendingStack.addFirst(this.currentBody);
							}
							QueryContext2 currentContext = this.context;
							// imported
							if (FunctionCall.this.imported)
							{
								currentContext = currentContext.getSubContext(FunctionCall.this.qname.getNamespaceURI());
							}
							// The tail call's own function and bindings replace the current body,
							// while the context of this result, not that of the issuing body, is
							// reused.
							this.currentBody = evaluateBody(currentContext, tc.getUserFunction(), tc.getBindings());
						}
						else
						{
							return val;
						}
					}
					else
					{
						// An exhausted body resumes the most recently interrupted one; the result
						// ends only when none remain.
						if (this.pendingStack.isEmpty())
							return null;

						this.currentBody = this.pendingStack.removeFirst();

					}
				}

			}
			catch (MinetraXQueryException xqe)
			{
				if (xqe instanceof MinetraXQueryUserException)
				{
					//do nothing for now
				}
				else
				{
					// Builds one entry per declared argument from the bindings of the original
					// call: the first item's debug string, followed by ", ..." when a second item
					// exists, or "()" when the binding is empty.
					XQueryStackTraceVariable[] variables = new XQueryStackTraceVariable[FunctionCall.this.userFunction
							.getArgCount()];
					int[] addrs = FunctionCall.this.userFunction.getVarAddresses();

					for (int i = 0; i < variables.length; i++)
					{
						LazySequence binding = this.bindings[addrs[i]];
						// A missing binding rethrows the exception without adding any stack trace
						// element.
						if (binding == null)
							throw xqe;
						XQueryValue value = binding.itemAt(0);
						String stringRep;
						if (value != null)
						{
							stringRep = value.toDebugString();
							if (binding.itemAt(1) != null)
							{
								stringRep += ", ...";
							}
						}
						else
						{
							stringRep = "()";
						}
						variables[i] = new XQueryStackTraceVariable(binding.getName(), stringRep);
					}
					xqe.addStackTraceElement(FunctionCall.this.exprInfo.withVariables(variables));
				}
				throw xqe;
			}
			catch (StackOverflowError soe)
			{
				throw new MinetraStackOverflowException(FunctionCall.this.exprInfo, soe, "XQDY0054",
						"Stack overflow in function " + FunctionCall.this.qname);
			}
		}

		@Override
		public int getFlags()
		{
			// Flags and item iteration reflect whichever body is current at the moment of the
			// call, and that changes as tail calls are followed.
			return this.currentBody.getFlags();
		}

		@Override
		public Iterable<? extends XQueryValue> getItemIterable()
		{
			return this.currentBody.getItemIterable();
		}
	}

	/**
	 * Creates one LazySequence per argument at the variable address the function assigns it. The
	 * array is sized for all of the function's variables, so unused slots stay null. Each binding
	 * carries the parameter's declared type and a message naming the parameter and the function
	 * for type errors.
	 */
	LazySequence[] bindArguments(ExprInfo info, QueryContext2 context, final boolean ordered, XQueryFunctionDefinition func, XQueryExpr[] args, boolean force)
	{
		// bind arguments
		LazySequence[] bindings = new LazySequence[func.getVarCount()];
		SequenceType[] signature = func.getSignature();
		int[] varAddresses = func.getVarAddresses();
		Iterator<QName> names = func.getArgNames().iterator();
		Object[][] formatParams = new Object[args.length][];
		for (int i = 0; i < args.length; i++)
		{
			// Requires the function to declare at least as many argument names as there are
			// arguments, or names.next() throws.
			formatParams[i] = new Object[] { names.next(), func.getName() };
		}
		for (int i = 0; i < args.length; i++)
		{
			int address = varAddresses[i];
			bindings[address] = new LazySequence(args[i], context, ordered, signature[i], info,
					"type declaration in parameter {0} to {1}", formatParams[i], true, force);
			bindings[address].setName((QName) formatParams[i][0]);
		}
		return bindings;
	}

	@Override
	public void visitAttributes(final PlanVisitor.AttributeSink sink)
	{
		super.visitAttributes(sink);
		// Labelled as name#arity, e.g. local:f#2 for a two-argument call.
		sink.setAttribute("function", this.qname + "#" + this.args.length);
		sink.setAttribute("maxTailCallDepth", this.maxTailCallDepth);
		sink.setAttribute("imported", this.imported);
		sink.setAttribute("info", exprInfo);
	}

	@Override
	public void visitChildren(final PlanVisitor visitor)
	{
		for (int i = 0; this.args != null && i < this.args.length; i++)
			visitor.visit(this.args[i]);
	}

	public void visitFunctionBody(final PlanVisitor visitor)
	{
		if (this.userFunction != null)
		{
			visitor.visit(this.userFunction.getBody());
		}
	}

	@Override
	public SequenceType getSequenceType()
	{
		// User function calls report item()* here even when a result type is declared.
		if (this.builtinFunction != null)
			return this.builtinFunction.getResultType();

		return SequenceType.ITEM_STAR;
	}

	@Override
	public String getElementName()
	{
		return "function-call";
	}

}
