/*
 * Answers whether a document can be loaded for a path. It looks the path up through
 * Doc.findLibraryChildOrURL and returns true only when that lookup gives back a non-null result.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

public class DocAvailable extends SimpleFunction {
	private static final SequenceType[] SIGNATURE = { SequenceType.atomicType((short) 318, (short) 3) };

	public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
		String path = args[0].asString();
		boolean result;
		try {
			MinetraLibraryChildIf doc = Doc.findLibraryChildOrURL(path, context, info, true);
			result = (doc != null);
		} catch (MinetraXQueryErrorException xhe) {
			result = false;
		} catch (MinetraXQuerySecurityException xhe) {
			result = false;
		}
		return XQueryBooleanValue.getBooleanValue(result);
	}

	public boolean checkNargs(int argc) { return argc==1; }
	public SequenceType getResultType() { return SequenceType.BOOLEAN_ONE; }
	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}
}
