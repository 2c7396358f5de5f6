/*
 * Evaluates a call whose target is computed at run time: the operand expression must yield a
 * function item whose arity equals the number of argument expressions. The returned iterator
 * checks this when it is built. On its first next() it builds the call itself: a FunctionCall for
 * a user, built-in or Java-module declaration, or, when none of these is present, a cast of the
 * first argument. It then streams that result. The ordered flag travels through a field of the
 * enclosing expression, so evaluate must store it before creating the iterator.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryUserException;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.FunctionSignature;

import java.util.Collections;

import javax.xml.namespace.QName;

public class DynamicFunctionCall extends UnaryExpr{

	private final XQueryExpr[] args;
	/**
	 * Forwarded to the cast that is built when the declaration has no user, built-in or Java
	 * function.
	 */
	private final boolean firstArgIsStringLiteral;
	private boolean ordered;


	public DynamicFunctionCall(ExprInfo ei, XQueryExpr expr, XQueryExpr[] args,
			boolean firstArgIsStringLiteral) {
		super(ei, expr);
		this.args = args;
		this.firstArgIsStringLiteral = firstArgIsStringLiteral;


	}
	@Override
	public String getElementName() {
		return "dynamic-function-call";
	}

	@Override
	public ResultSequence evaluate(XQueryContext ctx, boolean ordered) {
		// Set before the iterator is built, because the iterator's constructor and next() read
		// this field rather than a parameter.
		this.ordered = ordered;
		return new DynamicCallIterator(this.exprInfo, ctx);
	}

	@Override
	public SequenceType getStaticType() {
		return SequenceType.ITEM_STAR;
	}

	private final class DynamicCallIterator extends ResultSequence{

		private FunctionItem2 functionItem;
		private ResultSequence bodyIter;
		//Will only be used for cast call and returns the casted result.
		private ResultSequence castIter;

		public DynamicCallIterator(ExprInfo ei, XQueryContext ctx){
			super(ei, ctx);

			// Only the first item of the operand's result is used; an empty result means there is
			// no function.
			final ResultSequence result = expr.evaluate(ctx, ordered);
			final Item value = result.next();
			if (value == null){
				throw new MinetraXQueryErrorException(expr.getExprInfo(), "XPTY0004", "Function not found");
			}
			if (value.isFunction()){
				this.functionItem = (FunctionItem2) value.asFunction();
				// Arity must match exactly, so a two-argument item called with three arguments
				// fails here, during evaluate rather than on the first next().
				if (functionItem.getArity() != args.length){
					throw new MinetraXQueryErrorException(ei, "XPTY0004", "Expected number of arguments: " + functionItem.getArity());
				}
			} else {
				throw new MinetraXQueryErrorException(expr.getExprInfo(), "XPTY0004", "Not a function item");
			}
			this.bodyIter = null;
			this.castIter = null;
		}

		@Override
		public Item next() {
			// Once a body or cast result exists, later calls only drain it; its null marks the end
			// of the whole call.
			if (bodyIter != null){
				Item next = bodyIter.next();
				if (next == null){
					bodyIter = null;
				}
				return next;
			}

			if (castIter != null){
				Item next = castIter.next();
				if (next == null){
					castIter = null;
				}
				return next;
			}

			if (functionItem != null){

				FunctionCall funcCall = null;

				FunctionDeclaration functionDefinition = functionItem.getDeclaration();
				if (functionItem.isContextDependent()){
					throw new MinetraXQueryUserException(exprInfo, "FOFL0001", "Context dependent function not allowed/supported", new QName("http://www.w3.org/2005/xpath-functions", functionItem.getName().getLocalPart()), Collections.emptyList());
				}
				// Declaration kinds are tried in the order user, built-in, Java module; the Java
				// function is looked up by local name and the arguments' static types.
				if (functionDefinition.getUserFunction() != null){
					funcCall = new FunctionCall(exprInfo, functionDefinition.getUserFunction(), args, functionDefinition.isImported());
				} else if (functionDefinition.getBuiltinFunction() != null){
					funcCall = new FunctionCall(exprInfo, functionDefinition.getBuiltinFunction(), functionItem.getName(), args);
				} else if (functionDefinition.getJavaModule() != null){
					JavaBridge mod = functionDefinition.getJavaModule();
					SequenceType[] st = new SequenceType[functionDefinition.getArgc()];
					for (int i = 0; i < args.length; i++)
						st[i] = args[i].getStaticType();
					BuiltinFunction javaFunc = mod.findFunction(exprInfo, functionItem.getName().getLocalPart(), st);
					if (javaFunc == null)
						throw new MinetraXQueryErrorException(expr.getExprInfo(), "XPTY0004", "Argument types do not match Java Function " + new FunctionSignature(functionItem.getName(), functionItem.getArity()).toString());

					funcCall = new FunctionCall(exprInfo, javaFunc, functionItem.getName(), args);
				}

				if (!functionItem.getClosureContext().equals(context)){
					// carry the bindings of the function item's own context over
					context.preserveOldBindings(functionItem.getClosureContext());
				}

				// With no callable target but at least one argument, args[0] is cast to the
				// declaration's QName and any further arguments are not read.
				if (funcCall != null){
					bodyIter = funcCall.evaluate(context, ordered);
				} else if (args.length > 0){
					XQueryExpr arg = args[0];
					CastExpr castExpr = new CastExpr (exprInfo, functionDefinition.getQName(), functionDefinition.getScope(), functionDefinition.getSchemaManager(), arg, true, firstArgIsStringLiteral);
					castIter = castExpr.evaluate(context, ordered);
				} else {
					throw new MinetraXQueryErrorException(expr.getExprInfo(), "XPTY0004", "Function not found: " + new FunctionSignature(functionItem.getName(), functionItem.getArity()).toString());
				}
				// Cleared so the target is built only once; the recursive next() then returns the
				// first item of the new result.
				functionItem = null;
				if (bodyIter != null || castIter != null){
					return next();
				}
			}
			return null;
		}

		@Override
		public int getFlags() {
			return 0;
		}
	}

}
