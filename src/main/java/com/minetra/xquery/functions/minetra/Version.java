package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Class implementing the minetra:version function.
 */
public class Version extends DeterministicFunction {
    /*
     * Indicates whether this function is an updating function.
     * @return boolean
     */
    public boolean isUpdating() {

        return false;
    }

    public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        XQueryResult res = new MinetraVersionResult(info, context, args);
        return res;
    }

    /**
     *	Performs sanity check on the number of arguments.
     *	@param nargs The number of arguments to be supplied.
     *	@return true if the number of arguments is allowed
     */
    public boolean checkNargs(int nargs) {
        // Both the document list and the version id or label are required.
        return nargs == 2;
    }

    /**
     * For each versioned document in the first argument, yields the version matched by the second
     * argument, trying a label first and then an id. Documents with no match are skipped.
     */
    private static class MinetraVersionResult extends MinetraVersionBase {
        MinetraVersionResult(ExprInfo info, XQueryContext context, XQueryExpr[] args) {
            super(context, args[0], args[1], info);

        }

        /**
         *	Returns the next item in the result (or null if there are no more items).
         */
        public XQueryValueIf getNext() {
            MinetraVersionIf version = getNextVersion();
            if (version == null) {
                return null;
            }
            // The version is returned as its library child, so the result is a node sequence.
            return (DomBasicLibraryChild) version.getAsLibraryChild();
        }

        /**
         *	Gets the properties of this result. The properties should be
         *	the bitwise or of the constants in XQueryResult.
         */
        public int getProperties() {
            // The properties follow the document sequence: property bit 8 there gives 15 here, and
            // anything else gives 4.
            if ((getDocumentResult().getProperties() & 8) == 8) {
                return 15;
            } else {
                return 4;
            }
        }
    }

    /**
     *	Returns the type of the value returned by this expression.
     */
    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 1);
    }
}
