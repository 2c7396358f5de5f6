/*
 * Builds one string from a sequence of integer code points. invoke returns a OnceIterator whose
 * getSingleItem drains the argument sequence only when the single result is requested, appends
 * each value as a code point and rejects values that are not legal XML characters.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import org.apache.xerces.util.XMLChar;

/**
 * Implementation of fn:codepoints-to-string function
 */
public class CodePointsToStringFunction extends ArgumentCheckedFunction {
	private static final SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 1)};

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    @Override
    protected ResultSequence invoke(final ExprInfo info, final QueryContext2 bctxt, boolean partial, ResultSequence[] args) {
		final ResultSequence result = args[0];

		return new OnceIterator(info, bctxt) {
			@Override
			public XQueryValue getSingleItem() {
				XQueryValue value;
		        StringBuilder s = new StringBuilder();

		        // An empty sequence leaves the builder empty and yields the empty string.
		        while((value = result.nextItem()) != null) {
		            int i = value.asInteger().intValue();
		            // The negative test short-circuits, so XMLChar only sees non-negative values.
		            // Any rejected value raises FOCH0001, and the message quotes the number.
		            if(i < 0 || !XMLChar.isValid(i))
		                throw new MinetraXQueryErrorException(getExprInfo(), "FOCH0001", "codepoints-to-string: Unicode codepoint #" + i + " not legal");
		            // Values above 0xFFFF become a surrogate pair, so 0x1F600 adds two chars.
		            s.appendCodePoint(i);
		        }
		        return new StringValue(s.toString());
			}
		};
	}

	@Override
	public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
    	return ARG_TYPES;
    }
}
