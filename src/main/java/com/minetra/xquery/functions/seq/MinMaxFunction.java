/*
 * Computes the minimum or maximum of a sequence of atomic values, as chosen by the constructor
 * flag, with an optional collation. invoke reads the sequence once and folds each value into the
 * best so far through pickMinOrMax. Alongside this it works out a result type from the kinds of
 * value seen. The winner is then checked against that single atomic type, and an empty sequence
 * gives an empty result.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.ValueComparisonExpr;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

public class MinMaxFunction extends ArgumentCheckedFunction {

  private static final SequenceType[] argTypes = {
      SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 1),
      SequenceType.ATOMIC_318 };

  /**
   * True for minimum, false for maximum; it decides which side of the greater-than test wins.
   */
  private final boolean isMin;

  public MinMaxFunction(boolean min) {
    isMin = min;
  }

  @Override
  public ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered,
      ResultSequence[] args) {
    Collation collator;
    if (args.length == 1) {
      collator = context.getStaticContext().getDefaultCollation();
    } else {
      XQueryValue collValue = args[1].getSingleItem();
      collator = TypeConverter.getCollation(info, collValue, context);
    }

    ResultSequence result = args[0];
    XQueryValue opt = null;
    // Result type so far; -1 means no value has been seen yet.
    short type = -1;
    XQueryValue value = result.nextItem();
    if (value == null) {
      return new EmptyResult(info, context);
    }
    do {
      opt = pickMinOrMax(context, opt, value, collator, info);
      // Type promotion: untypedAtomic forces double, and float after double keeps double. Float or
      // double after decimal replaces it, and a decimal-kind value after float or double keeps
      // that type. Otherwise the first type is taken, or a value's own type when it is not a kind
      // of the current one. E.g. (1, 2.5e0) starts as integer, then becomes double. A continue
      // still runs the loop condition, so the next value is read.
      short valueType = value.getNodeType();
      if (valueType == MinetraXQueryValueIf.UNTYPED_ATOMIC)
        type = MinetraXQueryValueIf.DOUBLE;
      else if (type == MinetraXQueryValueIf.DOUBLE && valueType == MinetraXQueryValueIf.FLOAT)
        continue;
      else if (type == MinetraXQueryValueIf.DECIMAL
          && (valueType == MinetraXQueryValueIf.FLOAT || valueType == MinetraXQueryValueIf.DOUBLE))
        type = valueType;
      else if (value.isKindOf(MinetraXQueryValueIf.DECIMAL)
          && (type == MinetraXQueryValueIf.FLOAT || type == MinetraXQueryValueIf.DOUBLE))
        continue;
      else if (type == -1 || !value.isKindOf(type)) {
        type = valueType;
      }
    } while( (value = result.nextItem()) != null );

    // The winning value is checked as exactly one item of the promoted type worked out above.
    return ConstantResult.create(info, context, opt).checkType(info, "",
        SequenceType.atomicSingleType(type), true);
  }

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 1 || argc == 2;
  }

  XQueryValue pickMinOrMax(QueryContext2 context, XQueryValue opt, XQueryValue value,
      Collation collator, ExprInfo info) {
    // Untyped atomics are cast to double before any comparison, so they compare as numbers.
    if (value.getTypeCode() == MinetraXQueryValueIf.UNTYPED_ATOMIC) {
      value = CastExpr.castValue(value, MinetraXQueryValueIf.DOUBLE, null, info);
    }
    // The first value only needs to support 'le' to become the starting best; otherwise FORG0006
    // is raised.
    if (opt == null) {
      if (value.supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType.LE1,
          value.getDataModelType())) {
        return value;
      } else {
        throw new MinetraXQueryTypeException(info, "FORG0006", (isMin ? "fn:min()" : "fn:max()")
            + " invoked on a type that does not support the 'le' operator: "
            + value.getXQueryTypeName());
      }
    } else if (opt.supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType.GT1,
        value.getDataModelType())) {
      // A NaN already chosen is kept, and a NaN candidate replaces the best, so once a NaN is met
      // it stays the result.
      if (opt.isNumber() && opt.toNumericValue().isNaN()) {
        return opt;
      } else if (value.isNumber() && value.toNumericValue().isNaN()) {
        return value;
      }
      boolean res = ValueComparisonExpr.compareValues(context,
          ExternallyOptimizableConditionIf.BinaryComparisonType.GT1, opt, value, collator, info);
      // res is true when opt is greater than value. For min, true ^ true is false, so value wins;
      // for max, false ^ true keeps opt. E.g. min with opt 5 and value 3 returns 3.
      return isMin ^ res ? opt : value;
    } else {
      // Types that 'gt' cannot compare stop the fold with FORG0006.
      throw new MinetraXQueryTypeException(info, "FORG0006", "Comparison between "
          + opt.getXQueryTypeName() + " and " + value.getXQueryTypeName() + " not allowed.");
    }
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.atomicSingleType(MinetraXQueryValueIf.ANY_TYPE);
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return argTypes;
  }

}
