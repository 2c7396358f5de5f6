/*
 * Lazily yields the 1-based positions at which items of a sequence compare equal to a single
 * search item. It uses the default collation, or one named by an optional third argument. The
 * iterator holds the source, collation, search item and a running position, and each nextItem
 * reads the source until the next match or the end.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

public class IndexOfFunction extends ArgumentCheckedFunction {

  private static final SequenceType[] argTypes = {
      SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 1),
      SequenceType.atomicSingleType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE), SequenceType.ATOMIC_318 };

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 3 || argc == 2;
  }

  private static class IndexOfIterator extends ResultSequence {
    private final ResultSequence source;
    Collation collator;
    XQueryValue searchItem;
    int index;

    IndexOfIterator(ExprInfo info, QueryContext2 context, ResultSequence[] args) {
      super(info, context);
      // With two arguments the static context's default collation is used; otherwise the third
      // argument's single item is converted to a collation.
      if (args.length < 3) {
        collator = context.getStaticContext().getDefaultCollation();
      } else {
        XQueryValue value = args[2].getSingleItem();
        collator = TypeConverter.getCollation(info, value, context);
      }
      source = args[0];
      searchItem = args[1].getSingleItem();
      index = 0;
    }

    @Override
    public XQueryValue nextItem() {
      XQueryValue value;
      while (true) {
        value = source.nextItem();
        if (value == null)
          return null;
        // Every item read is counted, matching or not, so positions stay 1-based over the whole
        // source. E.g. searching 5 in (3,5,5) yields 2, then 3.
        ++index;
        // A match means compareValues returns zero, with the search item as the receiver.
        if (searchItem.compareValues(value, collator) == 0) {
          return IntegerValue.create(index);
        }
      }
    }

    @Override
    public int getFlags() {
      return 7;
    }
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 1);
  }

  @Override
  protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered,
      ResultSequence[] args) {
    return new IndexOfIterator(info, context, args);
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return argTypes;
  }

}
