package com.minetra.xquery;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

/**
 * Evaluates the to expression.
 */
public class RangeExpr extends BinaryExpr
{

  /**
   * Constructor.
   */
  public RangeExpr(ExprInfo exprInfo, XQueryExpr firstOperand, XQueryExpr secondOperand)
  {
    super(exprInfo, firstOperand, secondOperand);
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    return new RangeIterator(exprInfo, context, firstOperand, secondOperand);
  }

  public SequenceType getSequenceType()
  {
    return SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 1);
  }

  /**
   * An iterator over the values form one to other.
   */
  public static class RangeIterator extends ResultSequence
  {

    /**
     * Iteraters returning the operands.
     */
    private final ResultSequence leftIterator, rightIterator;

    /**
     * The current value.
     */
    private long current;

    /**
     * The value were we will stop.
     */
    private long end;

    /**
     * Constructor.
     */
    public RangeIterator(ExprInfo exprInfo, QueryContext2 context, XQueryExpr leftExpr, XQueryExpr rightExpr)
    {
      super(exprInfo, context);

      // Get both operands, which must be numbers.
      leftIterator = leftExpr.evaluate(context, false).checkType(exprInfo,
        "left hand value in 'to' expression", SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 3),
        true);
      rightIterator = rightExpr.evaluate(context, false).checkType(exprInfo,
        "right hand value in 'to' expression", SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 3),
        true);
      // Both operands are read here, so their errors surface when the iterator is created rather
      // than on the first nextItem.
      XQueryValue leftValue = leftIterator.getSingleItem();
      XQueryValue rightValue = rightIterator.getSingleItem();

      // If one of the operands is the empty sequence, there are no numbers.
      if (leftValue == null || rightValue == null)
      {
        // current above end makes the range empty, so nextItem returns null at once and getCount
        // gives 0.
        current = 1;
        end = 0;
      }
      else
      {
        // Get our begin and end values.
        current = leftValue.asLong();
        end = rightValue.asLong();
      }
    }

    /**
     * Inclusive at both ends: 3 to 5 yields 3, 4, 5, while 5 to 3 yields nothing.
     */
    public XQueryValue nextItem()
    {

      // Check if we are at the end.
      if (current > end)
        return null;

      // Return the next value.
      long retval = current++;

      return IntegerValue.create(retval);
    }

    @Override
    public long getCount()
    {
      // Counts only the values not yet returned, because current advances. For 3 to 5 after one
      // nextItem, the count is 5 - 4 + 1 = 2.
      return Math.max(end - current + 1, 0);
    }

    public int getFlags()
    {
      return 7;
    }

  }

  @Override
  public String getElementName()
  {
    return "to";
  }

}
