/*
 * Wraps a child expression and measures the time spent producing its results. The stopwatch is
 * registered in the query context under the label, then runs during the child's evaluate call and
 * around each nextItem. It adds up only that time, not the time the consumer spends between calls.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public class TimerExpr extends XQueryExpr
{

  private final XQueryExpr childExpr;
  private final String label;
  private final int[] varnums;

  /**
   * Constructor.
   */
  public TimerExpr(ExprInfo exprInfo, String label, int[] varnums, XQueryExpr child)
  {
    super(exprInfo);
    this.varnums = varnums;
    this.childExpr = child;
    this.label = label;
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    return new TimedIterator(context, ordered);
  }

  public SequenceType getSequenceType()
  {
    return childExpr.getSequenceType();
  }

  private class TimedIterator extends ResultSequence
  {
    private final ResultSequence iterator3;
    private final StopWatch timer;

    public TimedIterator(QueryContext2 context, boolean ordered)
    {
      super(exprInfo, context);
      timer = new StopWatch();
      // The watch goes into the context under the label at construction, before the child's
      // evaluate is timed.
      context.setTimer(label, timer);
      timer.start();
      iterator3 = childExpr.evaluate(context, ordered);
      timer.stop();
    }

    public XQueryValue nextItem()
    {
      timer.start();
      final XQueryValue val = iterator3.nextItem();
      timer.stop();
      return val;
    }

    @Override
    public int getFlags()
    {
      return iterator3.getFlags();
    }
  }

  public class StopWatch
  {

    private final String label;
    private long elapsedNanos;
    private long startNanos;

    {

      // The instance initializer copies the enclosing expression's label, so toString can print
      // it.
      this.label = TimerExpr.this.label;
    }

    public void start()
    {
      startNanos = System.nanoTime();
    }

    public void stop()
    {
      elapsedNanos += (System.nanoTime() - startNanos);
    }

    /**
     * A varnum of -1 always stops the watch; any other value stops it only if it appears in
     * varnums, and otherwise the call does nothing.
     */
    public void stopOnVar(int varnum)
    {
      if (varnum == -1)
      {
        stop();
        return;
      }
      for (final int element : varnums)
      {
        if (element == varnum)
        {
          stop();
          return;
        }
      }
    }

    public void startOnVar(int varnum)
    {
      if (varnum == -1)
      {
        start();
        return;
      }
      for (final int element : varnums)
      {
        if (element == varnum)
        {
          start();
          return;
        }
      }
    }

    public long getTime()
    {
      // Converts accumulated nanoseconds to whole milliseconds by integer division, so 2,999,999
      // ns reads as 2 ms.
      return elapsedNanos / 1000 / 1000;
    }

    public String toString()
    {
      return label + ": " + getTime() + " ms";
    }

  }

  @Override
  public void visitAttributes(PlanVisitor.AttributeSink etvn)
  {
    super.visitAttributes(etvn);
    etvn.setAttribute("label", label);
  }

  @Override
  public String getElementName()
  {
    return "timer";
  }

}
