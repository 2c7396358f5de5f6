/*
 * Builds a lazy iterator for each evaluation that walks the versions picked by the first two
 * arguments and maps each one to a single property value. The resultType given at construction
 * fixes the declared result type and is passed to every iterator. There it decides which property
 * names are allowed and whether dates come back as formatted strings or as date values. The
 * iterator evaluates and validates the name in its constructor. After that, each nextItem call
 * draws versions from getVersion and returns null once they run out.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes three arguments: the two passed to AbstractVersionFunction and a property name. With
 * resultType 318 every property is returned as a string. With 337 only the date properties are
 * allowed, and they come back as date values.
 */
public class VersionPropertyFunction extends LazyArgsFunction {

    private static class VersionPropertyIterator extends AbstractVersionFunction {
        private static final String CREATOR_PROPERTY = "creator";
        private static final String CHECKED_OUT_BY_PROPERTY = "checked-out-by";
        private static final String DATE_PROPERTY = "date";
        private static final String CHECK_OUT_DATE_PROPERTY = "check-out-date";
        private static final String CREATION_DATE_PROPERTY = "creation-date";

        /**
         * The property expression is evaluated here, in ordered mode, while the versions
         * themselves are only pulled later through getVersion.
         */
        VersionPropertyIterator(ExprInfo info, QueryContext2 context, XQueryExpr[] args, short resultType) {
            super(context, args[0], args[1], info);
            this.resultType = resultType;
            valueExpr = args[2];
            valueSeq = valueExpr.evaluate(context, true);
            // The property name is read once and checked on construction, so an unknown or missing
            // name fails before any version is read.
            XQueryValue v = valueSeq.getSingleItem();
            // getSingleItem gives null for an empty property argument, which fails at once.
            if (v == null)
                throw new MinetraXQueryErrorException(info, "XPTY0004", "no version attribute in minetra:version-property call");
            property = v.asString();
            validateProperty();
        }

        /**
         * With any other resultType nothing is rejected here, but the last branch of nextItem
         * still rejects names outside the five. For example, a DATE_TIME function given creator
         * fails here.
         */
        private void validateProperty() {
            if (resultType == MinetraXQueryValueIf.STRING) {
                if (property == null || (!property.equals(CREATOR_PROPERTY) && !property.equals(DATE_PROPERTY) && !property.equals(CREATION_DATE_PROPERTY) && !property.equals(CHECKED_OUT_BY_PROPERTY) && !property.equals(CHECK_OUT_DATE_PROPERTY)))
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "version property should be creator, date, creation-date, check-out-date or checked-out-by");
            } else if (resultType == MinetraXQueryValueIf.DATE_TIME && (property == null || (!property.equals(DATE_PROPERTY) && !property.equals(CREATION_DATE_PROPERTY) && !property.equals(CHECK_OUT_DATE_PROPERTY))))
                throw new MinetraXQueryErrorException(info, "XPTY0004", "version date property should be date, creation-date or check-out-date");
        }

        /**
         * Each call consumes at least one version. The check-out properties may consume several
         * before returning.
         */
        @Override
        public XQueryValue nextItem() {
            MinetraVersionIf version = getVersion();
            if (version == null)
                return null;
            // creator ignores resultType and is always returned as a string.
            if (property.equals(CREATOR_PROPERTY))
                return new StringValue(version.getCreator().getName());
            // date and creation-date give the same value.
            if (property.equals(DATE_PROPERTY) || property.equals(CREATION_DATE_PROPERTY))
                if (resultType == MinetraXQueryValueIf.STRING)
                    return new StringValue((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm")).format(version.getDate()));
                else
                    return AtomicValue2.fromObject(version.getDate(), context);
            // No selected version for check-out-date means an empty result, not an error.
            if (property.equals(CHECK_OUT_DATE_PROPERTY)) {
                Date checkoutDate = version.getCheckoutDate();
                // Versions that are not checked out are skipped. When the versions run out, the
                // sequence ends.
                while (checkoutDate == null) {
                    version = getVersion();
                    if (version == null)
                        return null;
                    checkoutDate = version.getCheckoutDate();
                }
                if (resultType == MinetraXQueryValueIf.STRING)
                    return new StringValue((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm")).format(checkoutDate));
                else
                    return AtomicValue2.fromObject(checkoutDate, context);
            }
            // The version is already non-null on entry, so the null test only matters after a
            // later getVersion call.
            if (property.equals(CHECKED_OUT_BY_PROPERTY)) {
                // Skips versions without a checker and returns the first checker's name found.
                // When the versions run out, the sequence ends.
                do {
                    if (version == null)
                        break;
                    if (version.getCheckedOutBy() != null)
                        return new StringValue(version.getCheckedOutBy().getName());
                    version = getVersion();
                } while (true);
                // Reached only when every remaining version had no checker.
                return null;
            } else {
                // Any other name fails here as well.
                throw new MinetraXQueryErrorException(info, "XPTY0004", "version property should be creator, date, creation-date, check-out-date or checked-out-by");
            }
        }

        /**
         * Unlike VersionFunction, no flags are reported here whatever the document sequence's
         * flags are.
         */
        @Override
        public int getFlags() {
            return 0;
        }

        private final XQueryExpr valueExpr;
        private final ResultSequence valueSeq;
        private final String property;
        private final short resultType;
    }

    /**
     * A new iterator for each evaluation gives each call its own version cursor, and the property
     * name is read again each time.
     */
    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
        return new VersionPropertyIterator(info, context, args, resultType);
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 3;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(resultType, (short) 1);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        // A fresh array is built on each call, in the order node sequence, selector, property
        // name.
        SequenceType[] types = new SequenceType[3];
        types[0] = SequenceType.nodeType((short) 9, (short) 1);
        types[1] = SequenceType.ATOMIC_318;
        types[2] = SequenceType.ATOMIC_318;
        return types;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    /**
     * The same resultType drives getResultType and the name check, so a STRING instance accepts
     * five names and a DATE_TIME instance accepts three.
     */
    public VersionPropertyFunction(short resultType) {
        this.resultType = resultType;
    }

    private final short resultType;
}
