/*
 * Implements both a minimum and a maximum aggregate, chosen by the boolean given to the
 * constructor. createIterator reads the whole first argument eagerly. It folds each value into the
 * current extreme through pickExtreme while tracking one type code for the result, and returns a
 * constant result checked against that type. An empty input gives an empty sequence, and the
 * collation is the static default unless a second argument names one.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;

public class MinMaxFunction extends AbstractSimpleFunction {
    private static final SequenceType argumentTypes[];
    /**
     * True selects the minimum, false the maximum.
     */
    private final boolean min;
    public MinMaxFunction(boolean min2) {
        min = min2;
    }

    @Override
    public ResultSequence createIterator(ExprInfo info, XQueryContext context, boolean ordered,  ResultSequence args[]) {
        Collation collator;
        if (args.length == 1) {
            collator = context.getStaticContext().getDefaultCollation();
        } else {
            XQueryValue collValue = args[1].getSingleValue();
            collator = TypeConverter.getCollation(info, collValue, context);
        }
        ResultSequence result = args[0];
        XQueryValue opt = null;
        short type = -1;
        XQueryValue value = result.nextValue();
        if (value == null)
            return new EmptySequenceExpr2(info, context);
        do {
            opt = pickExtreme(opt, value, collator, info);
            // track the common result type of all values seen so far
            short valueType = value.getNodeType();
            // A value of code 347 forces the result code 303, matching the cast done in
            // pickExtreme. After that, a 302 value leaves a 303 code unchanged, and a 304 code
            // moves to a 302 or 303 value. Otherwise the code becomes the value's own code, unless
            // the value is already an instance of the current code or is an instance of 304 while
            // the code is 302 or 303.
            if (valueType == 347) {
                type = 303;
            } else if (type != 303 || valueType != 302) {
                if (type == 304 && (valueType == 302 || valueType == 303))
                    type = valueType;
                else if ((!value.isInstanceOfType((short)304) || type != 302 && type != 303) && (type == -1 || !value.isInstanceOfType(type)))
                    type = valueType;
            }
        } while ((value = result.nextValue()) != null);
        return ConstantResult.ofValue(info, context, opt).checkType(info, "", SequenceType.atomicSingleType(type), true);
    }
    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1 || argc == 2;
    }

    XQueryValue pickExtreme(XQueryValue opt, XQueryValue value, Collation collator, XQueryStackTraceElement info) {
        // Values of atomic code 347 are cast to 303 before any comparison.
        if (value.getAtomicTypeCode() == 347)
            value = CastExpr.castValue(value, (short)303, null, info);
        // The first value is kept as it is, provided its type supports the 'le' comparison with
        // itself; otherwise FORG0006 is raised.
        if (opt == null) {
            if (!value.supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType.LE1, value.getTypeCode()))
                throw new MinetraXQueryTypeException(info, "FORG0006", (min ? "fn:min()" : "fn:max()") + " invoked on a type that does not support the 'le' operator: " + value.getXQueryTypeName());
            else
                return value;
        }
        if (!opt.supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType.GT1, value.getTypeCode()))
            throw new MinetraXQueryTypeException(info, "FORG0006", "Comparison between " + opt.getXQueryTypeName() + " and " + value.getXQueryTypeName() + " not allowed.");
        // A NaN extreme is kept for the rest of the input, and a NaN value replaces the extreme,
        // so any NaN among the numbers makes the result NaN.
        if (opt.isNumber() && opt.asDouble().isNaN())
            return opt;
        if (value.isNumber() && value.asDouble().isNaN())
            return value;
        // res means opt > value, and the XOR turns it into a pick. For max, 5 then 7 gives res
        // false, so 7 is kept; for min the same pair keeps 5. Equal values keep opt for min and
        // take the new value for max.
        boolean res = ValueComparisonExpr.compareValues(ExternallyOptimizableConditionIf.BinaryComparisonType.GT1, opt, value, collator, info);
        return min ^ res ? opt : value;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short)350);
    }
    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
    static {
        argumentTypes = (
		(new SequenceType[] {
                SequenceType.atomicType((short)348, (short)1), SequenceType.COLLATION
            })
		);
    }
}
