package com.minetra.xquery;

import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.LazyValueSequence;
import com.minetra.xquery.context.LongLiteralExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;

/**
 * Implements the simple map operator. The second operand is evaluated once per item of the first,
 * and the results are concatenated in source order.
 */
public class SimpleMapExpr extends BinaryExpr
{

  private final Variable contextVar;

  private final Variable positionVar;

  private final Variable sizeVar;

  private boolean ordered;

  public SimpleMapExpr(ExprInfo exprInfo, XQueryExpr firstOperand, XQueryExpr secondOperand, Variable contextVar,
    Variable positionalVar, Variable sizeVar)
  {
    super(exprInfo, firstOperand, secondOperand);
    this.contextVar = contextVar;
    positionVar = positionalVar;
    this.sizeVar = sizeVar;
  }

  public String getElementName()
  {
    return "simple-map";
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    // Kept on the expression so that the MapIterator created on the next line evaluates
    // firstOperand with the same ordering flag.
    this.ordered = ordered;
    return new MapIterator(exprInfo, context);
  };

  public SequenceType getSequenceType()
  {
    return secondOperand.getSequenceType();
  }

  /**
   * This will iterate over all the values in firstOperand and calculate the corresponding value for the expression, as
   * specified by the semantics of the simple map operator. For every nextItem call, it will find an item in
   * firstOperand, create an iterator on the secondOperand with the value bound to the context variable, and return and
   * subsequently return all the values this iterator can return. If this iterator returns non values, the source
   * iterator will be called again to find a new input value.
   */
  private final class MapIterator extends ResultSequence
  {

    private final ResultSequence sourceIterator;

    /**
     * The inner iterator; null between values of the source iterator.
     */
    private ResultSequence innerIterator;
    private long position;

    /**
     * The source iterator is at the end if true.
     */
    private boolean atEnd = false;
    private MapItemsBinding itemsBinding;

    private boolean materialized;

    private ArrayList<XQueryValue> storedItems;

    private int storedIndex;

    public MapIterator(ExprInfo exprInfo, QueryContext2 context)
    {
      super(exprInfo, context);
      if (sizeVar != null)
      {
        // A single binding is shared by every item's context, so the size is computed at most once
        // per iteration.
        itemsBinding = new MapItemsBinding();
      }
      sourceIterator = firstOperand.evaluate(context, ordered);
      position = 0;
    }

    public XQueryValue nextItem()
    {
      while (!atEnd)
      {
        if (innerIterator != null)
        {
          final XQueryValue value = innerIterator.nextItem();
          if (value != null)
          {
            return value; // value found
          }
          innerIterator = null;

        }
        final XQueryValue item;
        // Once the size variable has been read, sourceIterator is already drained, so the
        // remaining items come from storedItems.
        if (materialized)
        {
          if (storedIndex < storedItems.size())
          {
            item = storedItems.get(storedIndex++);
          }
          else
          {
            item = null;
          }
        }
        else
        {
          item = sourceIterator.nextItem();
        }
        if (item != null)
        {
          // Positions are 1-based: the first source item is bound to 1.
          position++;
          // Each item gets its own variable clone, so bindings do not leak into the caller's
          // context or carry over between items.
          QueryContext2 pContext = context.getVarClone();
          if (contextVar != null)
          {
            ContextSequence itemBinding = new ConstantValueSequence(item);
            pContext.setVar(contextVar, itemBinding);
          }
          if (positionVar != null)
          {
            ContextSequence positionBinding = new LongLiteralExpr(position);
            pContext.setVar(positionVar, positionBinding);
          }
          if (sizeVar != null)
          {
            pContext.setVar(sizeVar, itemsBinding);
          }
          // Evaluate the second expression for each value of the source
          innerIterator = secondOperand.evaluate(pContext, false);
          // Loop to pull from the new inner iterator. If it is empty, this moves on to the next
          // source item.
          continue;
        }
        // After atEnd is set, every later call returns null without touching either iterator.
        atEnd = true;
        finish();
      }
      return null;
    }

    private void finish()
    {
      if (materialized)
      {
        storedItems.clear();
      }
    }

    @Override
    public int getFlags()
    {
      return 0;
    }

    // Binding of the size variable; reading it drains the rest of the source to count all items
    private final class MapItemsBinding extends LazyValueSequence
    {

      private XQueryValue storedValue;

      /**
       * Drains the rest of sourceIterator into storedItems. The size is the items already consumed
       * plus those left: at position 2 with 3 items remaining, the size is 5.
       */
      private void store()
      {
        if (storedItems == null)
        {
          storedItems = new ArrayList<>();

        }
        storedItems.clear();
        // position already counts the item currently being mapped, so that item is not added
        // again.
        int n = (int)position;
        XQueryValue value;
        while ((value = sourceIterator.nextItem()) != null)
        {
          storedItems.add(value);
          n++;
        }
        storedValue = IntegerValue.create(n);
        storedIndex = 0;
        materialized = true;
      }

      @Override
      protected XQueryValue computeValue()
      {
        if (!materialized)
        {
          store();
        }
        return storedValue;
      }

      @Override
      public ContextSequence rebind(QueryContext2 contextForEval)
      {
        throw new UnsupportedOperationException();
      }

    }

  }

}
