/*
 * Filters the result of the first expression by the predicate in the second. When no item,
 * position or last variable is bound, evaluatePredicate evaluates the predicate once and acts on
 * its matchPosition result: 0 gives an empty sequence, -1 (NORMAL) keeps everything, and a
 * positive value selects one item or a leading slice. Otherwise PredicateIterator evaluates the
 * predicate again for each item in a cloned context. The cloned context binds the item, its
 * position and, lazily, the total count through RemainingItems. Reading that count drains the
 * source into storedItems, and from then on next() reads from that buffer.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.IntegerValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.ItemBinding;
import com.minetra.xquery.context.LongBinding;
import com.minetra.xquery.context.SingleValueBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;

@SuppressWarnings({ "WeakerAccess" })
public class PredicateExpr extends BinaryExpr {
  public static enum PredicateType {
    NORMAL, LT_UNI, LE_UNI, LT_MULTI, LE_MULTI, LASTPREDICATE
  }

  public PredicateExpr(ExprInfo info, PredicateType predicateType, Variable itemVar, Variable positionVar,
      Variable lastVar, XQueryExpr first, XQueryExpr second) {
    super(info, first, second);
    this.predicateType = predicateType;
    this.itemVar = itemVar;
    this.positionVar = positionVar;
    this.lastVar = lastVar;
  }

  @Override
  public ResultSequence evaluate(XQueryContext context, boolean ordered) {
    if (itemVar == null && positionVar == null && lastVar == null) {
      // The single-evaluation path applies only when the predicate has no per-item bindings.
      return evaluatePredicate(first, second, predicateType, exprInfo, context, ordered);
    }
    return new PredicateIterator(context, ordered);
  }

  public static ResultSequence evaluatePredicate(XQueryExpr expr1, XQueryExpr expr2, PredicateType pt, ExprInfo ai,
      XQueryContext context, boolean ordered) {
    ResultSequence result2 = expr2.evaluate(context, false);
    int value = result2.matchPosition(pt);
    if (value == 0) {
      return new EmptySequenceExpr2(ai, context);
    }
    // The source is ordered when the caller asks for it or a positive position is used, since
    // picking by position depends on order.
    ResultSequence result1 = expr1.evaluate(context, ordered || value > 0);
    if (pt == PredicateType.NORMAL) {
      if (value == -1) {
        return result1;
      }
      // A NORMAL predicate with a positive value picks exactly that item; for example, 3 gives the
      // result of itemAt(3).
      return ConstantResult.ofValue(ai, context, result1.itemAt(value));
    } else {
      // The position types keep a leading slice from 1 up to value.
      return result1.slice(1L, value);
    }
  }

  @Override
  public SequenceType getSequenceType() {
    return SequenceType.ITEM_STAR;
  }

  @SuppressWarnings({ "FieldCanBeLocal" })
  private class PredicateIterator extends ResultSequence {
    private int index;
    private final RemainingItems remaining;
    private final ResultSequence source;
    private boolean stored;
    private int storedIndex;
    private ArrayList<Item> storedItems;

    public PredicateIterator(XQueryContext context, boolean ordered) {
      super(PredicateExpr.this.exprInfo, context);

      // A bound position or a non-boolean predicate forces ordered evaluation, because both make
      // the result depend on position.
      ordered = ordered || positionVar != null;
      if (!ordered) {
        ordered = !second.getSequenceType().isBoolean();
      }

      if (lastVar != null) {
        // The count binding exists only when a last variable is used.
        remaining = new RemainingItems();
      } else {
        remaining = null;
      }

      source = first.evaluate(context, ordered);

      index = 0;
      stored = false;
    }

    // Releases the buffered items once iteration is exhausted.
    private void finish() {
      if (stored) {
        storedItems.clear();
      }
    }

    @Override
    public Item next() {
      for (;;) {
        Item item;
        if (stored) {
          // After store has run, the source is already drained, so items come from the buffer at
          // storedIndex.
          if (storedIndex < storedItems.size()) {
            item = storedItems.get(storedIndex++);
          } else {
            item = null;
          }
        } else {
          item = source.next();
        }
        if (item == null) {
          finish();
          return null;
        }

        // The index is 1-based and counts every item read, including skipped ones.
        ++index;

        // evaluate predicates
        XQueryContext pContext = context.getVarClone();

        if (itemVar != null) {
          Binding itemBinding = new ItemBinding(item);
          pContext.setVar(itemVar, itemBinding);
        }
        if (positionVar != null) {
          Binding positionBinding = new LongBinding(index);
          pContext.setVar(positionVar, positionBinding);
        }
        if (lastVar != null) {
          pContext.setVar(lastVar, remaining);
        }
        ResultSequence result2 = second.evaluate(pContext, false);
        int matchValue = result2.matchPosition(predicateType);
        boolean skip;
        if (predicateType == PredicateType.NORMAL) {
          // NORMAL keeps an item when matchValue is -1 or equals its index; for example, 2 keeps
          // only the second item. The other types skip items past matchValue: 3 keeps items 1 to
          // 3, but the loop still reads the rest.
          skip = (matchValue != -1) && (matchValue != index);
        } else {
          skip = matchValue < index;
        }
        if (!skip) {
          return item;
        }
      }
    }

    @Override
    public int estimateSize() {
      return source.estimateSize();
    }

    private final class RemainingItems extends SingleValueBinding {
      private Item countValue;

      /**
       * The count is the number of items already read plus those drained now; for example, at
       * index 2 with 5 more left, it is 7.
       */
      private void store() {
        if (storedItems == null) {
          storedItems = new ArrayList<Item>();
        }
        storedItems.clear();

        int n = index;
        Item value;
        while ((value = source.next()) != null) {
          storedItems.add(value);
          ++n;
        }
        countValue = IntegerValue.valueOf(n);
        storedIndex = 0;
        stored = true;
      }

      @Override
      protected Item createValue() {
        // The buffer is filled only on the first read of the count, and later reads reuse
        // countValue.
        if (!stored) {
          store();
        }
        return countValue;
      }

      @Override
      public Binding copyForSession(Session session) {
        // The binding is tied to this iterator's buffer and state, so it cannot be copied to
        // another session.
        throw new UnsupportedOperationException();
      }
    }
  }

  private final PredicateType predicateType;
  private final Variable itemVar;
  private final Variable positionVar;
  private final Variable lastVar;

  @Override public void accept(ExprVisitor.AttributeWriter visitor) {
    super.accept(visitor);
    // LASTPREDICATE has no case here and falls to the default branch, which throws.
    switch (predicateType) {
    case NORMAL:
      visitor.writeAttribute("condition", "expr");
      break;
    case LT_UNI:
      visitor.writeAttribute("condition", "position() lt ...");
      break;
    case LE_UNI:
      visitor.writeAttribute("condition", "position() le ...");
      break;
    case LT_MULTI:
      visitor.writeAttribute("condition", "position() < ...");
      break;
    case LE_MULTI:
      visitor.writeAttribute("condition", "position() <= ...");
      break;
    default:
      throw new MinetraXQueryInternalException("unexpected predicate type: " + predicateType);
    }
  }

  @Override public String getElementName() {
    return "predicate";
  }
}
