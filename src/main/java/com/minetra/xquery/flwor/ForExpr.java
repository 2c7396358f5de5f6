/*
 * Evaluates a for clause, or a path step built as one. For each item of the first expression it
 * binds the range variable, and optionally position, total size and score variables, then streams
 * every item of the second expression evaluated with those bindings. ForResult runs this nested
 * iteration and pulls the next outer item only when the current inner result is exhausted. A
 * lazily computed size binding drains the rest of the outer sequence into a buffer, and iteration
 * then continues from that buffer. For path steps, results whose first item is a node are wrapped
 * in a NodeSetResult, and an atomic item after a node raises XPTY0018.
 */
package com.minetra.xquery.flwor;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.NodeSetResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.DoubleBinding;
import com.minetra.xquery.context.EmptyBinding;
import com.minetra.xquery.context.IntegerBinding;
import com.minetra.xquery.context.SimpleBinding;
import com.minetra.xquery.context.UnitBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;

public final class ForExpr extends BinaryExpr {

  private final Variable variable;

  private final Variable positionalVar;

  private final Variable sizeVar;

  private final Variable scoreVar;

  /**
   * When set, results that start with a node are wrapped by createResult, and later atomic items
   * trigger XPTY0018.
   */
  private final boolean isPathStep;

  /**
   * Lets an empty input still run the second expression once, with the range variable bound to the
   * empty sequence and a position of 0.
   */
  private final boolean isAllowingEmpty;

  public ForExpr(ExprInfo info, boolean isPathStep, boolean isAllowingEmpty, Variable variable,
      Variable positionalVar, Variable sizeVar, Variable scoreVar, XQueryExpr e1, XQueryExpr e2) {
    super(info, e1, e2);
    this.variable = variable;
    this.positionalVar = positionalVar;
    this.sizeVar = sizeVar;
    this.scoreVar = scoreVar;
    this.isPathStep = isPathStep;
    this.isAllowingEmpty = isAllowingEmpty;
  }

  public XQueryResult createResult(XQueryContext context, boolean ordered) {
    ForResult res = new ForResult(context, ordered);
    if (isPathStep) {
      // Peeking fetches the first item, which peekNext keeps for the next getNext call so nothing
      // is lost. The result is wrapped as a node set when that item is a node, or when there is
      // none and empty input is allowed; an atomic first item returns the plain stream.
      XQueryValueIf firstVal = res.peekNext();
      if (firstVal != null && firstVal.isNode() || firstVal == null && isAllowingEmpty) {
        return NodeSetResult.createResult(info, context, ordered, res);
      }
    }
    return res;
  }

  public SequenceType getType() {
    SequenceType retType = expr2.getType();
    SequenceType inExpType = expr1.getType();
    // The body's type is widened by the input's cardinality: an input that may be empty or may
    // hold several items makes the whole result so too.
    if (inExpType.isZeroPossible()) {
      retType = retType.setZeroPossible(true);
    }
    if (inExpType.isMorePossible()) {
      retType = retType.setMorePossible(true);
    }
    return retType;
  }

  private final class ForResult extends XQueryResult {

    private final boolean ordered;

    private boolean empty;

    private boolean foundNode;

    private XQueryResult result1;

    private XQueryResult result2;

    /**
     * One-based index of the current outer item, used for the positional variable and as the
     * starting count in SizeBinding.store().
     */
    private long pos;

    private XQueryValueIf next;

    private SizeBinding sizeBinding;

    /**
     * True once SizeBinding has drained result1 into contents; from then on, outer items are read
     * from contents at storeIndex.
     */
    private boolean stored;

    private int storeIndex;

    private ArrayList<XQueryValueIf> contents;

    /**
     * @param context
     *          The XQueryContext with which this FORResult gets created. Each
     *          variable binding of the parent's XQueryExpr will be reused in the
     *          newly created XQueryContext used for the method
     *          <code>getNext()</code> of the returned XQueryResult.
     */
    private ForResult(XQueryContext context, boolean ordered) {
      super(ForExpr.this.info, context);
      this.ordered = ordered;
      XQueryContext newContext = context;
      if (scoreVar != null) {
        // With a score variable, the outer expression is evaluated in a clone of the context
        // rather than the given one.
        newContext = context.clone(true);
      }
      if (sizeVar != null) {
        sizeBinding = new SizeBinding();
      }
      // Positions must follow sequence order, so a positional variable forces the outer expression
      // to be evaluated ordered.
      if (positionalVar != null) {
        result1 = expr1.createResult(newContext, true);
      } else {
        result1 = expr1.createResult(newContext, ordered);
      }
      XQueryValueIf v1 = result1.getNext();
      // With isAllowingEmpty an empty input is not marked empty; createResult2(null) then binds
      // the empty sequence.
      empty = v1 == null && !isAllowingEmpty;
      if (empty) {
        return;
      }
      pos = 1;
      createResult2(v1);
      stored = false;
    }

    public XQueryValueIf getNext() {
      if (empty) {
        return null;
      }
      // Returns the item buffered by peekNext first, so peeking never drops a value.
      if (next != null) {
        XQueryValueIf v2 = next;
        next = null;
        return v2;
      }
      for (;;) {
        XQueryValueIf v2 = result2.getNext();
        if (v2 != null) {
          // Once a node has been returned, any later atomic item in a path step raises XPTY0018.
          if (foundNode) {
            if (isPathStep && !v2.isNode()) {
              throw new MinetraXQueryTypeException(getInfo(), "XPTY0018",
                  "The result of the last step in a path expression contains "
                  + "both nodes and atomic values");
            }
          } else {
            foundNode |= v2.isNode();
          }
          return v2;
        }
        XQueryValueIf v1;
        if (stored) {
          if (storeIndex < contents.size()) {
            v1 = contents.get(storeIndex++);
          } else {
            v1 = null;
          }
        } else {
          v1 = result1.getNext();
        }
        // Outer input exhausted: the stream stays empty from here on and the size buffer is
        // released.
        if (v1 == null) {
          empty = true;
          finish();
          return null;
        }
        pos++;
        createResult2(v1);
      }
    }

    private void finish() {
      if (stored) {
        contents.clear();
      }
    }

    private void createResult2(XQueryValueIf v1) {
      XQueryContext pContext;
      // The context is cloned only when at least one variable must be bound; otherwise the second
      // expression runs in the result's own context.
      if (variable != null || positionalVar != null || sizeVar != null || scoreVar != null) {
        pContext = context.getVarClone();
        if (variable != null) {
          pContext.setVar(variable, (v1 != null) ? (new UnitBinding(v1)) : (new EmptyBinding()));
        }
        if (positionalVar != null) {
          pContext.setVar(positionalVar, (v1 != null) ? (new IntegerBinding(pos)) : (new IntegerBinding(
              0L)));
        }
        if (sizeVar != null) {
          pContext.setVar(sizeVar, sizeBinding);
        }
        if (scoreVar != null) {
          pContext.setVar(scoreVar,
              (v1 != null) ? (new DoubleBinding(v1.getScore().doubleValue())) : (new DoubleBinding(
                  0.0)));
        }
      } else {
        pContext = context;
      }
      result2 = expr2.createResult(pContext, ordered);
    }

    private final class SizeBinding extends SimpleBinding {

      private XQueryValueIf sizeValue;

      private SizeBinding() {
      }

      /**
       * Drains every remaining outer item into contents. The count n starts at pos because those
       * items were already consumed, e.g. pos 2 with three items left gives a size of 5. Resetting
       * storeIndex and setting stored switches getNext to read from the buffer.
       */
      private void store() {
        if (contents == null) {
          contents = new ArrayList<XQueryValueIf>();
        }
        contents.clear();
        XQueryValueIf v;
        int n = (int) (pos);
        while ((v = result1.getNext()) != null) {
          contents.add(v);
          n++;
        }
        sizeValue = XQueryIntegerValue.create(n);
        storeIndex = 0;
        stored = true;
      }

      protected XQueryValueIf getValue() {
        if (!stored) {
          // The drain runs only on the first read, so the outer sequence is buffered only if the
          // body reads the size variable.
          store();
        }
        return sizeValue;
      }

      public Binding importInto(XQueryContext contextForEval) {
        throw new UnsupportedOperationException();
      }

    }

    private XQueryValueIf peekNext() {
      if (next == null) {
        next = getNext();
        // A null peek marks the stream empty, so later getNext calls return null.
        empty = (next == null);
      }
      return next;
    }

    public int getProperties() {
      if (empty) {
        return 15;
      } else {
        return 0;
      }
    }

    public boolean lastValueWasUnassigned() {
      return empty || result2.lastValueWasUnassigned();
    }

    public int getQueryResultSizeEstimation() {
      // Both estimates describe the outer input, not the number of items produced.
      return result1.getQueryResultSizeEstimation();
    }

    public int getSubResultsInQueue() {
      return result1.getSubResultsInQueue();
    }

  }

  @Override
  public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
    super.addAttributes(etvn);
    if (!isPathStep) {
      etvn.addAttribute("variable", variable);
      etvn.addAttribute("positional-variable", positionalVar);
      etvn.addAttribute("score-variable", scoreVar);
    }
  }

  @Override
  public String getElementName() {
    return "for";
  }

}
