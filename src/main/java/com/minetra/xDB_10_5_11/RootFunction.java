package com.minetra.xDB_10_5_11;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Returns the topmost node reached from the argument. Documents are returned as they are.
 */
public class RootFunction extends EagerArgsFunction {
	private static final SequenceType[] argumentTypes = { SequenceType.nodeType(XQueryValueIf.NODE, (short) 3) };

	@Override
	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}

	@Override
	public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue args[]) {
		XQueryValue value = args[0];

		// first check if we're dealing with a node
		if (!value.isNode()) {
			// The signature allows a node; any other item raises XPTY0004.
			throw new MinetraXQueryTypeException(info, "XPTY0004", "root: Context item is not a node");
		}

		// documents, and blobs when RETURN_BLOBS is set, are returned as they are
		if (value.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE) {
			return value;
		} else if (value.getNodeType() == MinetraNodeIf.BLOB_NODE) {
			String retBlobs = info.getSettings().getString(context, Settings.Type.RETURN_BLOBS);
			if (retBlobs != null && TypeConverter.parseBoolean(retBlobs)) {
				return value;
			}
		}

		// follow the parents up to the topmost node
		XQueryValue parent = null;
		// The loop stops when parentNode() returns null. A node for which it returns null at once is
		// itself the result.
		while ((parent = value.parentNode()) != null) {
			value = parent;
		}
		return value;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.nodeType((short) 9, (short) 0);
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		return argumentTypes;
	}
}
