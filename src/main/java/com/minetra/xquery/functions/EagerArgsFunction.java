package com.minetra.xquery.functions;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

/**
 * A function for which all arguments need to be evaluated, and which also
 * returns a single value.
 * 
 */
public abstract class EagerArgsFunction extends ArgumentCheckedFunction
{
	/**
	 * Returns the evaluation result
	 * 
	 * @param context
	 *            non-null query context
	 * @return non-null evaluation result
	 */
	protected abstract XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args);

	/**
	 * Arguments are evaluated left to right, one item each. On the first empty one, when
	 * shortCircuitsOnEmpty() is true, later arguments are never evaluated and their slots in vals
	 * stay null.
	 */
	@Override
	protected final ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args)
	{
		XQueryValue[] vals = new XQueryValue[args.length];
		for (int i = 0; i < args.length; i++)
		{
			vals[i] = args[i].getSingleItem();
			if (vals[i] == null && this.shortCircuitsOnEmpty())
				return ConstantResult.create(info, context, evaluateEmpty(context, vals));
		}
		return ConstantResult.create(info, context, evaluate(info, context, vals));
	}

	public boolean isBooleanResult()
	{
		return getResultType().isBoolean();
	}

	/**
	 * If any of the arguments is empty and {@link #shortCircuitsOnEmpty()}
	 * returns true, the value of this method is returned as the function result
	 * without evaluating the other arguments.
	 * 
	 * @param context
	 *            non-null query context
	 * @param args
	 *            array of arguments, one or more of which may be null
	 * @return evaluation result
	 */
	public XQueryValue evaluateEmpty(QueryContext2 context, XQueryValue[] args)
	{
		return null;
	}

	/**
	 * Whether an empty argument ends the evaluation with the result of
	 * {@link #evaluateEmpty}.
	 */
	public boolean shortCircuitsOnEmpty()
	{
		return true;
	}
	
	/**
	 * This is final, so no eager-argument function can declare side effects.
	 */
	@Override
	public final boolean isSideEffecting()
	{
		return false;
	}
}
