/*
 * Implements a query function that compiles and runs a query string given as its first argument,
 * binding external variables from the name/value argument pairs that follow it. All of the work
 * happens in the EvaluateIterator constructor. It evaluates the query string, creates the query,
 * copies the creation document, document filter and debug stream from the calling context, binds
 * each pair, applies the settings options and executes. nextItem then streams the results of that
 * execution.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.BuiltinFunction;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

/**
 * Function to execute a query in a query, which might be useful in some
 * queries.<br>
 * Signature:
 * <pre><code>
 * (: minetra:evaluate($query:string,$Name1:QName,$Value1:item*,$Name2:QName,$Value2:item*,..) :)
 * </code></pre>
 * The values of the external variables are passed to the query lazily.
 */
public class EvaluateFunction implements BuiltinFunction {

	@Override
	public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
		return new EvaluateIterator(info, context, args);
	}

	@Override
	public boolean acceptsArgCount(int argc) {
		// Any count from one up passes this check, and an even count is rejected later when the
		// pairs are read.
		return argc > 0;
	}

	private static class EvaluateIterator extends ResultSequence {

		private final MinetraXQueryResultIf results;

		/**
		 * Everything runs eagerly here, so errors in the query string or the arguments surface as
		 * soon as the function is evaluated, not on the first nextItem.
		 */
		EvaluateIterator(ExprInfo info, QueryContext2 context, XQueryExpr[] args) {
			super(info, context);
			XQueryExpr expr = args[0];
			ResultSequence exprResult = expr.evaluate(context, true);
			XQueryValue exprValue = exprResult.getSingleItem();
			// An empty query argument is a type error, since there is no string to compile.
			if (exprValue == null) {
				throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as argument in minetra:evaluate call");
			}
			String query = exprValue.asString();
			DomNode contextNode = context.getContextNode();
			MinetraXQueryQueryIf xquery;
			// With a context node, that node creates the query under the context's security
			// policy; otherwise the session's compiler prepares it and the query is created for
			// the session.
			if (contextNode != null) {
				xquery = contextNode.createXQuery(query, context.getSecurityPolicy());
			} else {
				MinetraPreparedQueryIf preparedQuery = context.getSession().getXQueryCompiler().prepareQuery(query);
				xquery = preparedQuery.createQuery(context.getSession());
			}
			xquery.setCreationDocument(context.getCreationDocument());
			xquery.setDocumentFilter(context.getStaticContext().getDocumentFilter(), context.getStaticContext().getDocumentFilterSizeHint());
			xquery.setDebugStream(context.getDebugStream());
			QName var = null;
			// Arguments alternate between a name and a value, and var holds a name until its value
			// arrives. For (q, n1, v1, n2, v2), index 1 sets var, index 2 binds it and clears it,
			// index 3 sets var again and index 4 binds it.
			for (int i=1; i<args.length; i++) {
				expr = args[i];
				ResultSequence result = expr.evaluate(context, true);
				if (var==null) {
					MinetraXQueryValueIf varNameValue = result==null ? null : result.getSingleItem();
					if (varNameValue==null) {
						throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as external variable name in minetra:evaluate call");
					}
					var = varNameValue.asQName();
				} else {
					// pulls the variable's value from the argument sequence on demand
					Iterator<MinetraXQueryValueIf> it = new Iterator<MinetraXQueryValueIf>() {
						// Holds one item that was fetched by hasNext but not yet handed out, so
						// that hasNext can be called repeatedly without consuming items.
						private MinetraXQueryValueIf pending;
						@Override
						public boolean hasNext() {
							fetch();
							return pending!=null;
						}
						protected void fetch() {
							if (pending==null && result!=null) {
								pending = result.nextItem();
							}
						}
						public MinetraXQueryValueIf nextValue() {
							fetch();
							// After the argument sequence is exhausted (nextItem returned null),
							// further calls throw as the Iterator contract requires.
							if (pending==null) throw new NoSuchElementException();
							MinetraXQueryValueIf ret = pending;
							pending = null;
							return ret;
						}
						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
						@Override public MinetraXQueryValueIf next() {
							return nextValue();
						}
					};
					xquery.setVariable(var.getNamespaceURI(), var.getLocalPart(), it);
					// Clearing var makes the next argument be read as a name again.
					var = null;
				}
			}
			// A leftover name means a name had no value. For (q, n1, v1, n2), n2 is left over and
			// the call fails.
			if (var!=null) {
				throw new MinetraXQueryTypeException(info, "XPTY0004", "odd number of arguments following the query string in minetra:evaluate call");
			}
			// Options are applied after all bindings and before execute, so they take effect for
			// this single run.
			info.getSettings().applyOptions(xquery, context);
			results = xquery.execute();
		}

		@Override
		public XQueryValue nextItem() {
			// The cast relies on the evaluated query yielding XQueryValue items.
			if (results.hasNext()) return (XQueryValue)results.next();
			return null;
		}

		@Override
		public int getFlags() {
			return 0;
		}
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		SequenceType[] types = new SequenceType[argc];
		// For argc 5 the result is [query, QName, item*, QName, item*]: odd positions are names
		// and even positions from 2 on are values.
		types[0] = SequenceType.ATOMIC_318; //query
		for(int k = 1; k < argc; k++) {
			if ((k % 2)==1) {
				types[k] = SequenceType.atomicSingleType( MinetraXQueryValueIf.QNAME );
			} else {
				types[k] = SequenceType.ITEM_STAR;
			} 
		}

		return types;
	}

	@Override
	public boolean isUpdating() {
		//what if the evaluated query is an updating expression?
		return false;
	}

	@Override
	public boolean isSideEffecting() {
		// Reported as side-effecting, which covers whatever the evaluated query may do.
		return true;
	}
}
