package com.minetra.xquery.functions;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * An argument-checked function checks the types of its evaluated arguments
 * before the function itself is invoked. Argument types are checked according
 * to the list of signatures that is returned by getSignatures; arguments whose
 * static type already matches the signature are passed on unchecked. Many
 * builtin functions can be implemented by overriding the invoke method in this
 * class.
 */
public abstract class ArgumentCheckedFunction implements BuiltinFunction {
	/**
	 * Evaluate the function using parameters as input.
	 * 
	 * @param info
	 *            File and line-number information.
	 * @param context
	 *            Context within which the query is evaluated.
	 * @param mayReorder
	 *            Whether a set of nodes may be re-ordered.
	 * @param parameters
	 *            The parameters passed to the function.
	 * @return The result of the evaluation.
	 */
	@Override
	public final ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean mayReorder, XQueryExpr[] parameters) {
		// One result slot per parameter. The signatures array is indexed by parameter position, so
		// getSignatures must return at least parameters.length entries.
		ResultSequence[] res = new ResultSequence[parameters.length];
		SequenceType[] signatures = getSignatures(parameters.length);
		for (int i = 0; i < parameters.length; i++) {
			// An argument whose static type is already a subtype of its signature is evaluated
			// without a runtime check.
			if (parameters[i].getSequenceType().isSubtypeOf(signatures[i]))
				// The static type already matches: no runtime check needed.
				res[i] = parameters[i].evaluate(context, mayReorder);
			else {

				// {0} is the 1-based parameter position and {1} the function name, so a bad second
				// argument reports "Illegal type in parameter 2 to ...".
				String s = "Illegal type in parameter {0} to {1}";
				// An atomic signature with a non-atomic static type needs atomization before the
				// check, so nodes are checked by their typed values.
				if (signatures[i].isAtomic() && !parameters[i].getSequenceType().isAtomic()) {
					res[i] = parameters[i].evaluate(context, mayReorder).atomize().checkTypeWithArgs(parameters[i].getExprInfo(), s,
							new Object[] { Integer.valueOf(i + 1), info.getFunctionQName() }, signatures[i], true);
				} else {
					res[i] = parameters[i].evaluate(context, mayReorder).checkTypeWithArgs(parameters[i].getExprInfo(), s, new Object[] { Integer.valueOf(i + 1),
							info.getFunctionQName() }, signatures[i], true);
				}
			}
		}
		// invoke runs only after every argument has been evaluated and checked in order. A failing
		// later argument is reported after the earlier ones were already evaluated.
		return invoke(info, context, mayReorder, res);
	}

	/**
	 * This method does the actual work of the function, after the arguments
	 * are checked by evaluate. Depending on the assigned SequenceType the
	 * argument list is checked for containment of the items expected for this
	 * type, so the arguments passed here contain items with respect to their
	 * types.
	 * 
	 * @param info
	 *            File and line-number information
	 * @param context
	 *            Context within which the query is evaluated.
	 * @param mayReorder
	 *            Whether a set of nodes may be re-ordered.
	 * @param parameters
	 *            Parameters passed to the function.
	 * @return The result of the evaluation.
	 * @see BuiltinFunction
	 */
	protected abstract ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean mayReorder, ResultSequence[] parameters);

	@Override
	public boolean isUpdating() {
		return false;
	}

	/**
	 * Functions with side effects (trace, Java calls, the highlighter) override this.
	 */
	@Override
	public boolean isSideEffecting() {
		return false;
	}
}
