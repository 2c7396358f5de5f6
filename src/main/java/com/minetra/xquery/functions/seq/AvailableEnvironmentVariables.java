/*
 * Lists the names of JVM system properties and then process environment variables as a lazy
 * sequence of strings, keeping only the names that the context's security policy allows. The
 * function takes no arguments, and invoke only builds the iterator. nextItem walks the property
 * keys first and the environment keys second, and skips each rejected name by calling itself
 * again. Once both key sets run out, the end flag is set and every later call returns null.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.util.Iterator;

/**
 * Builtin XQuery function returning the names of the system properties and
 * environment variables that the security policy allows.
 */
public class AvailableEnvironmentVariables extends ArgumentCheckedFunction {

	@Override
	public boolean acceptsArgCount(int nargs) {
		return nargs == 0;
	}

	@Override
	protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean mayReorder, ResultSequence[] params) {
		return new EnvironmentVariableIterator(info, context);
	}

	@Override
	public SequenceType[] getSignatures(int nargs) {
		// An empty signature array is enough because acceptsArgCount admits only zero arguments,
		// so the checking loop in evaluate never indexes it.
		return new SequenceType[0]; // nargs == 0
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1);
	}

	/**
	 * Resulset of the various environment variables
	 */
	private static final class EnvironmentVariableIterator extends ResultSequence {

		EnvironmentVariableIterator(ExprInfo info, QueryContext2 context) {
			super(info, context);
			propertyKeys = System.getProperties().keySet().iterator();
			atEnd = false;
		}

		private final Iterator<Object> propertyKeys;

		private final Iterator<String> environmentKeys = System.getenv().keySet().iterator();

		private boolean atEnd;

		@Override
		public XQueryValue nextItem() {
			String propName;
			// The policy is fetched on every call, including each recursive call made for a
			// rejected name.
			MinetraXQueryPolicyIf securityPolicy = context.getSecurityPolicy();
			if (!atEnd) {
				if (propertyKeys.hasNext()) {
					propName = propertyKeys.next().toString();
					if (securityPolicy.allowEnvironmentVariable(propName))
						return new StringValue(propName);
					// Each rejected name adds one stack frame until an allowed name or the end is
					// reached.
					return nextItem();
				} else if (environmentKeys.hasNext()) {
					propName = environmentKeys.next();
					if (securityPolicy.allowEnvironmentVariable(propName))
						return new StringValue(propName);
					return nextItem();
				}
				// The flag stops later calls from querying the exhausted iterators again.
				atEnd = true;
			}
			return null;
		}

		@Override
		public int getFlags() {
			return 0;
		}

	}
}
