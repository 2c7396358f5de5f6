/*
 * Implements a function that passes the full-text search tokens of the current context, together
 * with its own evaluated arguments, to the highlighter extension set in the static context, and
 * returns what that highlighter produces. Every token is flattened into four parallel lists: term
 * text, position, a 1-based token index and path. These four iterators go first in the call and
 * the argument iterators come after them. The objects returned by the call are exposed through a
 * FlatteningIterator.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ConvertingSequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.CompositeTerm;
import com.minetra.xquery.fts.search.PositionedToken;
import com.minetra.xquery.fts.search.SearchToken;
import com.minetra.xquery.functions.BuiltinFunction;
import com.minetra.xquery.functions.FlatteningIterator;

import java.util.Iterator;
import java.util.List;

public class HighlightFunction implements BuiltinFunction {
	
	@Override
	public boolean acceptsArgCount(int argc) {
		// Any argument count is accepted, including none. Each argument is simply passed on to the
		// highlighter.
		return true;
	}

	@Override
	public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
		return new HighlightIterator( info, context, args );
	}

	private final static class HighlightIterator extends ConvertingSequenceExpr {
		
		private final FlatteningIterator output;

		private HighlightIterator( ExprInfo info, QueryContext2 context, XQueryExpr[] args ) {
			// The message is the template used when a returned object's class cannot be a query
			// result.
			super( info, context, "class \"{0}\" not a legal result in minetra:highlight call" );
			MinetraXQueryExtensionFunctionIf highlighter = context.getStaticContext().getHighlighter();
			// Without a highlighter there is nothing to call, so the call fails at construction.
			if (highlighter==null) {
				throw new MinetraXQueryErrorException( getExprInfo(), null, "No highlighter set in minetra:highlight call" );
			}
			List<Iterator<MinetraXQueryValueIf>> userResult = Lists.newArrayListWithCapacity(args.length + 3);
			List<Iterator<MinetraXQueryValueIf>> queryResult = Lists.newArrayListWithCapacity(args.length);
			// Every argument is evaluated with ordering before any token is read, and each one is
			// wrapped as an iterator.
			for (XQueryExpr arg : args) {
				ResultSequence result = arg.evaluate(context, true);
				queryResult.add( XQueryResult.toIterable( result ) );
			}
			// The four lists grow in step, one entry per term, so entry i of each describes the
			// same term.
			List<MinetraXQueryValueIf> terms = Lists.newArrayList();
			List<MinetraXQueryValueIf> positions = Lists.newArrayList();
			List<MinetraXQueryValueIf> phrases = Lists.newArrayList();
			List<MinetraXQueryValueIf> paths = Lists.newArrayList();
			// Counts top-level tokens from 1, and every term inside a composite shares its index.
			// For tokens [a, composite{b, c}], terms are a, b, c and the index values are 1, 2, 2.
			int index = 0;
			for (SearchToken termsWithPosition : context.getFullTextSearchTokens()) {
				index++;
				String path = termsWithPosition.getPathInfo();
				// A missing path is passed as the empty string, so the paths list keeps the same
				// length as the other lists.
				if (path==null) path = "";
				if (termsWithPosition instanceof CompositeTerm) {
					for (SearchToken termWithPosition : ((CompositeTerm) termsWithPosition).getTerms()) {
						if (termWithPosition instanceof PositionedToken) {
							PositionedToken single = (PositionedToken) termWithPosition;
							terms.add(new StringValue( single.getTermText() ));
							positions.add( IntegerValue.create( single.getPosition() ));
							phrases.add(IntegerValue.create( index ));
							paths.add( new StringValue( path ) );
						} else {
							// Anything inside a composite that is not a PositionedToken is cast to
							// a CompositeTerm whose members are cast to PositionedToken, and the
							// casts throw on any other shape. A top-level token of neither kind
							// adds nothing.
							CompositeTerm multiTerms = (CompositeTerm) termWithPosition;
							for (SearchToken termsInPhrase : multiTerms.getTerms()) {
								PositionedToken single = (PositionedToken) termsInPhrase;
								terms.add(new StringValue( single.getTermText() ));
								positions.add( IntegerValue.create( single.getPosition() ));
								phrases.add(IntegerValue.create( index ));
								paths.add( new StringValue( path ) );
							}
						}
					}
				} else if (termsWithPosition instanceof PositionedToken) {
					terms.add(new StringValue( ((PositionedToken) termsWithPosition).getTermText() ));
					positions.add( IntegerValue.create( ((PositionedToken) termsWithPosition).getPosition() ));
					phrases.add(IntegerValue.create( index ));
					paths.add( new StringValue( path ) );
				}
			}
			// The highlighter receives its arguments in this order: terms, positions, token
			// indexes, paths, then the function's own arguments in call order.
			userResult.add(terms.iterator());
			userResult.add(positions.iterator());
			userResult.add(phrases.iterator());
			userResult.add(paths.iterator());
			userResult.addAll(queryResult);
			
			// A generic array cannot be created directly, so a raw Iterator array is cast to the
			// typed array that toArray fills.
			Iterator<?>[] argsArray1 = new Iterator[userResult.size()];
			@SuppressWarnings("unchecked")
			Iterator<XQueryValue>[] argsArray2 = (Iterator[])argsArray1;
			Iterator<XQueryValue>[] argsArray3 = userResult.toArray(argsArray2);
			Object[] callResult = highlighter.call( argsArray3 );
			output = new FlatteningIterator( callResult );
		}

		@Override
		public int getFlags() {
			return 0;
		}

		@Override
		protected Iterator<?> getSequence() {
			return output;
		}
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		SequenceType[] types = new SequenceType[argc];
		for (int k = 0;k < argc; k++) {
			types[k] = SequenceType.ITEM_STAR;
		}
		return types;
	}

	@Override
	public boolean isUpdating() {return false;}

	/**
	 * Reported as side-effecting because the result comes from an external highlighter call.
	 */
	@Override
	public boolean isSideEffecting() {return true;}
	
}
