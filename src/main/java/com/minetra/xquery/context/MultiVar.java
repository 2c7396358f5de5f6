package com.minetra.xquery.context;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

/**
 * Reads a bound variable from the local-variable slots of the context.
 */
public class MultiVar extends XQueryExpr
{
  private final int varNum; // index in the local variable array

  private final Variable variable;

  public MultiVar(ExprInfo info, Variable variable)
  {
    super(info);
    assert (variable.isBound()) : "Variable must be bound " + info.toString();
    this.variable = variable;
    this.varNum = varAddr(variable);
  }

  public XQueryResult createResult(XQueryContext context, boolean ordered)
  {
    return new MultiVarResult(context);
  }

  public SequenceType getType()
  {
    // The static type is not taken from the variable; any sequence is allowed.
    return SequenceType.ITEM_STAR;
  }

  private final class MultiVarResult extends XQueryResult
  {
    private final Binding binding;

    private int sequence;

    private MultiVarResult(XQueryContext context)
    {
      super(info, context);
      // The binding is fetched once, when the result is created; the slot is not read again later.
      binding = context.getMultiVar(varNum);
      sequence = 0;
    }

    public XQueryValueIf getNext()
    {
      // Timers are paused while the binding computes its next value
      context.pauseAllTimers(varNum);
      XQueryValueIf value = binding.getValue(sequence++);
      context.resumeAllTimers(varNum);
      return value;
    }

    public List<? extends XQueryValueIf> getLibraryValue()
    {
      context.pauseAllTimers(varNum);
      List<? extends XQueryValueIf> libraryValue = binding.getLibraryValue();
      context.resumeAllTimers(varNum);
      return libraryValue;
    }

    public XQueryValueIf getNth(long n)
    {
      // Positions are 1-based: getNth(1) reads index 0. Indexes above Integer.MAX_VALUE give null
      // instead of overflowing the int cast.
      long index = n - 1;
      if (index > Integer.MAX_VALUE)
      {
        return null;
      }
      // The additional pause/resume statements are needed because processing of the position information
      // may make us use multiple variables (each with associated timers). Since we only entered a new
      // variable's scope when we trigger evaluation, we may need to suspend the timers of our enclosing
      // scope while we're computing the nth result.
      context.pauseAllTimers(varNum);
      XQueryValueIf value = binding.getValue((int) index);
      // Resume the local variable's timeout
      context.resumeAllTimers(varNum);
      return value;
    }

    public long getCount()
    {
      return binding.getCount();
    }

    public int getProperties()
    {
      return binding.getProperties();
    }
  }

  @Override
  public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn)
  {
    super.addAttributes(etvn);
    etvn.addAttribute("variable", variable);
  }

  @Override
  public String getElementName()
  {
    return "variable-access";
  }
}
