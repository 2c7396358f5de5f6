/*
 * Selects part of a sequence from a double start and an optional double length, both rounded
 * before use. Special values are settled first: NaN gives an empty result, and a start of negative
 * infinity returns the whole sequence. The one exception is a negative-infinity start with a
 * positive-infinity length, which gives an empty result. All other cases go to the source's skipTo
 * and subsequence methods.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.AtomicValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

public class SubsequenceFunction extends ArgumentCheckedFunction {

  private static final SequenceType[] argTypes = {
      SequenceType.ITEM_STAR,
      SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE),
      SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE) };

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 2 || argc == 3;
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  @Override
  protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered,
      ResultSequence[] args) {
    if (args.length == 2) {
      // 2 args
      ResultSequence res = args[0];
      AtomicValue indexNum = args[1].getSingleItem().toNumericValue();
      if (indexNum.isNaN()) {
        return new EmptyResult(info, context);
      }
      if (indexNum.isNegativeInfinity()) {
        return res;
      }
      // The start is rounded in its numeric type, then narrowed to a long for skipTo.
      long index = indexNum.round().toNumericValue().asLong();
      return res.skipTo(index);
    } else // 3 args
    {
      ResultSequence res = args[0];
      // Each argument here is read with one nextItem call, for its single start or length value.
      XQueryValue startVal = args[1].nextItem();
      XQueryValue lengthVal = args[2].nextItem();
      AtomicValue start;
      AtomicValue startNum = startVal.toNumericValue();
      AtomicValue lengthNum = lengthVal.toNumericValue();
      if (lengthNum.isNaN() || startNum.isNaN()) {
        return new EmptyResult(info, context);
      }
      if (startNum.isNegativeInfinity() && lengthNum.isPositiveInfinity()) {
        return new EmptyResult(info, context);
      }
      if (startNum.isNegativeInfinity()) {
        return res;
      }
      start = startNum.round().toNumericValue();
      long startIndex = start.asLong();
      // An infinite length takes everything from the start onwards, as in the two-argument form.
      if (lengthNum.isPositiveInfinity()) {
        return res.skipTo(startIndex);
      }
      AtomicValue length = lengthNum.round().toNumericValue();
      long count = length.asLong();
      // A start at or below zero shortens count by the positions before 1 and moves start to 1.
      // E.g. start 0 and length 3 give count 2; start -2 and length 5 give count 2, covering
      // positions 1 and 2.
      if (startIndex <= 0) {
        count += startIndex - 1;
        startIndex = 1;
      }
      return res.subsequence(startIndex, count);
    }
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return argTypes;
  }

}
