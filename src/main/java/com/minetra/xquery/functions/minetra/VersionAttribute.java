package com.minetra.xquery.functions.minetra;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.text.SimpleDateFormat;

/**
 * Class implementing the minetra:version-property function.
 */
public class VersionAttribute extends DeterministicFunction {
    /*
     * Indicates whether this function is an updating function.
     * @return boolean
     */
    public boolean isUpdating() {

        return false;
    }

    public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        XQueryResult res = new MinetraVersionAttributeResult(info, context, args);
        return res;
    }

    /**
     *	Performs sanity check on the number of arguments.
     *	@param nargs The number of arguments to be supplied.
     *	@return true if the number of arguments is allowed
     */
    public boolean checkNargs(int nargs) {
        return nargs == 3;
    }

    private static class MinetraVersionAttributeResult extends MinetraVersionBase {
        private static final String USER_NAME = "creator";
        private static final String CHECKED_OUT_BY = "checked-out-by";
        private static final String CREATION_DATE = "date";
        private final XQueryExpr versionAttrNameArg;
        private final XQueryResult attrNameResult;
        private final String versionAttr;

        /**
         * The property name is checked once here, so an unknown name fails before any document is
         * read.
         */
        MinetraVersionAttributeResult(ExprInfo info, XQueryContext context, XQueryExpr[] args) {
            super(context, args[0], args[1], info);
            versionAttrNameArg = args[2];
            attrNameResult = versionAttrNameArg.createResult(context, true);
            XQueryValueIf attrNameValue = attrNameResult.getValue();
            // An empty property-name sequence raises XPTY0004 instead of giving an empty result.
            if (attrNameValue == null) {
                throw new MinetraXQueryErrorException(info, "XPTY0004",
                        "no version attribute in minetra:version-property call");
            }
            versionAttr = attrNameValue.asString();
            // Only the exact names creator, date and checked-out-by are accepted, and the match is
            // case-sensitive.
            if (versionAttr == null
                    || !(versionAttr.equals(USER_NAME) || versionAttr.equals(CREATION_DATE) || versionAttr
                            .equals(CHECKED_OUT_BY))) {
                throw new MinetraXQueryErrorException(info, "XPTY0004",
                        "version property should be creator or date or checked-out-by");
            }
        }

        /**
         *	Returns the next item in the result (or null if there are no more items).
         */
        public XQueryValueIf getNext() {
            MinetraVersionIf version = getNextVersion();
            if (version == null) {
                return null;
            }
            if (versionAttr.equals(USER_NAME)) {
                return new XQueryStringValue(version.getCreator().getName());
            } else if (versionAttr.equals(CREATION_DATE)) {
                // Formats to minute precision in the JVM default time zone. Seconds and the zone
                // offset are dropped.
                return new XQueryStringValue(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(version
                        .getDate()));
            } else if (versionAttr.equals(CHECKED_OUT_BY)) {
                // Versions that are not checked out are skipped, so one call may consume several
                // documents. Returns null once none remain.
                while (version != null) {
                    if (version.getCheckedOutBy() != null) {
                        return new XQueryStringValue(version.getCheckedOutBy().getName());
                    }
                    version = getNextVersion();
                }
                return null;
            }
            // Not reached, because the constructor already rejects any other name.
            throw new MinetraXQueryErrorException(info, "XPTY0004",
                    "version property should be creator or date or checked-out-by");
        }

        /**
         *	Gets the properties of this result. The properties should be
         *	the bitwise or of the constants in XQueryResult.
         */
        public int getProperties() {
            return 0;
        }
    }

    /**
     *	Returns the type of the value returned by this expression.
     */
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 1);
    }
}
