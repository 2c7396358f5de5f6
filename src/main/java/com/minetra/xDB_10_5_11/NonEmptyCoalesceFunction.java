/*
 * Implements a two-argument query function that returns the first argument's single item atomized
 * when that item is present and its node has a first child. Otherwise it returns the second
 * argument as it was passed.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 *  Returns the atomized first argument, or the second argument if the first one is empty
 *  or its node has no content value.
 */
public class NonEmptyCoalesceFunction extends ArgumentCheckedFunction {

	/**
	 * The first entry is a node type with occurrence code 3 and the second is a single atomic
	 * value of any atomic type.
	 */
	private static final SequenceType[] argTypes = { SequenceType.nodeType( XQueryValueIf.NODE, (short)3 ),
	                                                   SequenceType.atomicSingleType( MinetraXQueryValueIf.ANY_ATOMIC_TYPE )};


	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == 2;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	@Override
	protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args) {
		XQueryValue value = args[0].getSingleItem();
		// A node without children falls back as well. For an element <a/> the second argument is
		// returned, while <a>x</a> yields "x". The null check comes first so that getDomNode is
		// never called on an empty argument.
		if(value != null && value.getDomNode().getFirstChild() != null) {
			return ConstantResult.create( info, context, value ).atomize();
		} else {
			return args[1];
		}
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		return argTypes;
	}
}
