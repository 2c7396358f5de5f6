/*
 * Returns library versions as library child nodes, given two argument expressions. VersionIterator
 * hands both expressions to VersionFunctionBase. On each nextItem it converts the next version
 * into its library-child form, and the sequence ends when nextVersion returns null.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class VersionLibraryFunction extends BaseFunction {	
	@Override
	public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] argv) {
		ResultSequence res = new VersionIterator(info, context, argv);
		return res;
	}

	@Override
	public boolean acceptsArity(int argc) {
		return argc == 2;
	}
	
	private static class VersionIterator extends VersionFunctionBase {
		VersionIterator(ExprInfo info, XQueryContext context, XQueryExpr[] argv) {
			super(context, argv[0], argv[1], info);
		}
		
		@Override
		public Item nextItem() {
			MinetraVersionIf version = nextVersion();
			if (version == null) {
				return null;
			} else {
				return (DomBasicLibraryChild) version.getAsLibraryChild();
			}
		}
		
		@Override
		public int getProperties() {
            // Properties depend only on bit 8 of the input's properties. An input reporting 9 has
            // that bit and gives 15, while an input reporting 4 lacks it and gives 4.
            if ((getInput().getProperties() & 8) == 8) {
                return 15;
            } else {
                return 4;
            }
		}
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.nodeType((short) 9, (short) 1);
	}

	@Override
	public boolean isUpdating() {
		return false;
	}

}
