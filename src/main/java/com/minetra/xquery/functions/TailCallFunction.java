/*
 * Call node for a user function call in tail position: instead of running the body, it yields a
 * single TailCall item that carries the function and its argument bindings. The enclosing
 * FunctionCallResult recognises that item by its TAIL_CALL node type and evaluates the body
 * itself, so recursion proceeds without growing the Java stack.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.LazySequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.types.XQueryValueIf;

public class TailCallFunction extends FunctionCall
{
	private final XQueryExpr[] args;

	public TailCallFunction(ExprInfo info, XQueryFunctionDefinition userFunction, XQueryExpr[] args, boolean isImported)
	{
		super(info, userFunction, args, isImported);
		this.args = args;

	}

	@Override
	public ResultSequence evaluateUserFunction(final QueryContext2 context, final boolean ordered,
			final XQueryFunctionDefinition userFunction)
	{
		// Bindings are built with force set to true, unlike ordinary calls, and no return-type
		// check is applied to the marker item itself.
		final TailCall tailCall = new TailCall(userFunction, bindArguments(this.exprInfo, context, ordered,
				userFunction, this.args, true));

		return new OnceIterator(this.exprInfo, context)
		{
			@Override
			public XQueryValue getSingleItem()
			{
				return tailCall;
			}
		};
	}

	static class TailCall extends AtomicValue2
	{
		private final XQueryFunctionDefinition userFunction;
		private final LazySequence[] bindings;

		public TailCall(XQueryFunctionDefinition userFunction, LazySequence[] bindings)
		{
			this.userFunction = userFunction;
			this.bindings = bindings;
		}

		public XQueryFunctionDefinition getUserFunction()
		{
			return this.userFunction;
		}

		public LazySequence[] getBindings()
		{
			return this.bindings;
		}

		/**
		 * A TailCall serves only as a control marker; hashing it or reading it as a string throws
		 * an internal error.
		 */
		@Override
		public int hashCode()
		{
			throw new MinetraXQueryInternalException("tail call use");
		}

		@Override
		public String asString()
		{
			throw new MinetraXQueryInternalException("tail call use");
		}

		@Override
		public short getDataModelType()
		{
			return XQueryValueIf.TAIL_CALL;
		}

		@Override
		public String getXQueryTypeName()
		{
			return "tailcall";
		}

		@Override
		public short getNodeType()
		{
			return XQueryValueIf.TAIL_CALL;
		}

	}

}
