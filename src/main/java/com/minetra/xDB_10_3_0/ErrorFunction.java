/*
 * Implements an error function with up to three arguments: an optional error name, a description
 * and a sequence of values. It gathers these, picks an error code and always ends by throwing a
 * user exception instead of returning.
 */
package com.minetra.xDB_10_3_0;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryUserException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.List;

import javax.xml.namespace.QName;

public class ErrorFunction extends AbstractSimpleFunction {

	private static final SequenceType[] ONE_ARG_SIGNATURE = new SequenceType[] {SequenceType.atomicSingleType((short) 332)};
	private static final SequenceType[] ALL_ARGS_SIGNATURE = new SequenceType[] {SequenceType.atomicType((short) 332, (short) 3), SequenceType.ATOMIC_318, SequenceType.ITEM_STAR};

	@Override
	public boolean acceptsArity(final int nargs) {
		return nargs >= 0 && nargs <= 3;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR; // even though this can never return normally
	}

	@Override
	public boolean isUpdating() {
		return false;
	}

	@Override
	public SequenceType[] getArgumentTypes(final int nargs) {
		// One argument gets the single-name signature; zero, two or three arguments share the
		// three-entry signature.
		return nargs == 1 ? ONE_ARG_SIGNATURE : ALL_ARGS_SIGNATURE;
	}

	@Override
	protected ResultSequence invoke(final ExprInfo ei, final XQueryContext ctx,
			final boolean ordered, final ResultSequence[] args) {
		NameResults qn = null;
		// Used when no name is given, including when the first argument is empty.
		String errName = "FOER0000";
		QName errorQName = null;
		String desc = null;
		List<MinetraXQueryValueIf> values = Lists.newArrayListWithExpectedSize(0);

		if (args.length > 0) {
			qn = (NameResults) args[0].getSingleItem(); // can be null
			if (qn != null) {
				errorQName = qn.asQName();
				if ("http://www.w3.org/2005/xqt-errors".equals(qn.getURI())) { //only a name in the error namespace is used directly as the error code
					errName = qn.getLocalName();
				} else {
					errName = null; //will be overridden later
				}
			}

			if (args.length > 1) {
				// The second argument's single item becomes the description text.
				desc = args[1].getSingleItem().asString();

				if (args.length > 2) {
					final ResultSequence valRes = args[2];
					// Every item of the third argument is drained into the exception's value list.
					com.minetra.xDB_10_3_0.Item val = valRes.next();
					while (val != null) {
						values.add(val);
						val = valRes.next();
					}
				}
			}
		}

		// For a name outside the error namespace, the code is the QName's local part; for example,
		// a name with local part bad gives the code bad.
		if (errName == null && errorQName != null) {
			errName = errorQName.getLocalPart();
		}
		throw new MinetraXQueryUserException(ei, errName, desc, errorQName, values);
	}
}
