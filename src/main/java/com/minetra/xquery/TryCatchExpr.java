/*
 * Evaluates a try/catch expression lazily through TryIterator. The try branch is evaluated on the
 * first nextItem, and any Throwable raised by that evaluation or by pulling an item is matched
 * against the catch clauses in the order they were added. The first matching clause is evaluated
 * in a cloned context whose catch variables are bound from the error, and from then on items come
 * only from that clause. Errors raised by a catch clause itself are not caught here.
 */
package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryUserException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.QNameValue;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.EmptySequence;
import com.minetra.xquery.context.LongLiteralExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.ValueListSequence;
import com.minetra.xquery.parser.Variable;

import java.util.List;

import javax.xml.namespace.QName;

public class TryCatchExpr extends XQueryExpr
{
  private static final String WILDCARD = "*";

  private static final String errPrefix = "err";

  private final XQueryExpr tryExpr;

  private final List<CatchExpr> catchClauses = Lists.newArrayList();

  /**
   * Variables declared for the catch scope; each is bound by its local name when a clause is
   * chosen, and names that createCatchContext does not handle are left unbound.
   */
  private final List<Variable> catchVariables;

  public TryCatchExpr(ExprInfo exprInfo, XQueryExpr tryExpr, List<Variable> catchVariables)
  {
    super(exprInfo);
    this.tryExpr = tryExpr;
    this.catchVariables = catchVariables;
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    return new TryIterator(exprInfo, context, ordered);
  }

  public SequenceType getSequenceType()
  {
    // TODO handle different type in the different catch branches
    return tryExpr.getSequenceType();
  }

  @Override
  public String getElementName()
  {
    return "try";
  }

  @Override
  public void visitChildren(PlanVisitor etvn)
  {
    etvn.visit(tryExpr);
    for (CatchExpr e : catchClauses)
    {
      etvn.visit(e);
    }
  }

  private final class TryIterator extends ResultSequence
  {
    /**
     * Whether the try expression has been evaluated
     */
    private boolean used;

    private final boolean ordered;

    private boolean atEnd;

    private ResultSequence tryIterator;

    /**
     * Once set, this replaces the try iterator for all later calls, so items already returned from
     * the try branch are followed by the catch branch's items.
     */
    private ResultSequence catchIterator;

    public TryIterator(ExprInfo exprInfo, QueryContext2 context, boolean ordered)
    {
      super(exprInfo, context);
      this.ordered = ordered;

      atEnd = false;
    }

    @Override
    public XQueryValue nextItem()
    {
      // atEnd is set as soon as either branch returns null, so later calls return null without
      // touching either iterator.
      if (atEnd)
      {
        return null;
      }
      if (catchIterator != null)
      {
        return nextItem(catchIterator);
      }
      try
      {
        if (!used)
        {
          // Deferring evaluate to the first call keeps any error it raises inside this try block.
          tryIterator = tryExpr.evaluate(context, ordered);
          used = true;
        }
        return nextItem(tryIterator);
      }
      catch (final Throwable t)
      {
        // TODO this is a lazy iterator, it might throw exception at any moment
        for (final CatchExpr catchExpr : catchClauses)
        {
          List<QName> nameTests = catchExpr.getNameTests();
          for (final QName qName : nameTests)
          {
            // A clause with a catch-all test takes any Throwable, including ones that are not
            // XQuery exceptions.
            if (isCatchAll(qName))
            {
              catchIterator = catchExpr.evaluate(createCatchContext(t), ordered);
              // The recursive call now reaches the catchIterator branch and returns the catch
              // branch's first item.
              return nextItem();
            }
            // All other name tests apply only to MinetraXQueryException and its subclasses.
            if (t instanceof MinetraXQueryException)
            {
              MinetraXQueryException minetraXQueryException = (MinetraXQueryException)t;
              if (matches(qName, minetraXQueryException))
              {
                catchIterator = catchExpr.evaluate(createCatchContext(t), ordered);
                return nextItem();
              }
            }
          }
        }
        // No clause matched. Runtime exceptions are rethrown unchanged; other throwables are
        // wrapped in an MinetraException.
        if (t instanceof RuntimeException)
        {
          throw (RuntimeException)t;
        }
        else
        {
          throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, t);
        }
      }
    }

    private QueryContext2 createCatchContext(Throwable t)
    {
      QueryContext2 newContext = context.getVarClone();
      for (Variable variable : catchVariables)
      {
        String varName = variable.getName().getLocalPart();
        // Both value and additional get the user exception's value list, or the empty sequence
        // when the error is not a MinetraXQueryUserException.
        if ("value".equals(varName) || "additional".equals(varName))
        {
          List<MinetraXQueryValueIf> values = t instanceof MinetraXQueryUserException ? ((MinetraXQueryUserException)t)
            .getValues()
            : null;
          bindValues(variable, values, newContext);
        }
        else if ("code".equals(varName))
        {
          // A user exception's own QName takes precedence; otherwise the W3C code is placed in the
          // errors namespace, and if there is neither, the code is empty.
          if (t instanceof MinetraXQueryUserException && ((MinetraXQueryUserException)t).getQName() != null)
          {
            bindQName(variable, ((MinetraXQueryUserException)t).getQName(), newContext);
          }
          else if (t instanceof MinetraXQueryException)
          {
            String code = ((MinetraXQueryException)t).getW3CCode();
            bindErrorCode(variable, code, newContext);
          }
          else
          {
            bindErrorCode(variable, null, newContext);
          }
        }
        else if ("description".equals(varName))
        {
          // A null message binds the empty sequence through bindString.
          String message = t instanceof MinetraException ? ((MinetraException)t).getSimpleMessage() : t
            .getLocalizedMessage();
          bindString(variable, message, newContext);
        }
        else if ("module".equals(varName))
        {
          // The module is taken from the query context's base URI, not from the error.
          bindString(variable, context.getBaseURI(), newContext);
        }
        else if ("line-number".equals(varName))
        {
          // Falls back to this try expression's own position when the error is not a
          // MinetraXQueryException and so carries no position of its own.
          int lineNumber = (t instanceof MinetraXQueryException) ? ((MinetraXQueryException)t).getLine() : exprInfo
            .getLineNumber();
          bindInt(variable, lineNumber, newContext);
        }
        else if ("column-number".equals(varName))
        {
          // Same fallback as for the line number.
          int columnNumber = (t instanceof MinetraXQueryException) ? ((MinetraXQueryException)t).getColumn()
            : exprInfo.getColumn();
          bindInt(variable, columnNumber, newContext);
        }
      }
      return newContext;
    }

    private void bindString(Variable variable, String value, QueryContext2 newContext)
    {
      ContextSequence contextSequence;
      if (value == null)
      {
        contextSequence = new EmptySequence();
      }
      else
      {
        contextSequence = new ConstantValueSequence(new StringValue(value));
      }
      newContext.setVar(variable, contextSequence);
    }

    private void bindErrorCode(Variable variable, String value, QueryContext2 newContext)
    {
      ContextSequence contextSequence;
      if (value == null)
      {
        contextSequence = new EmptySequence();
      }
      else
      {
        // Example: code XPTY0004 becomes the QName err:XPTY0004 in the xqt-errors namespace.
        QName qName = new QName("http://www.w3.org/2005/xqt-errors", value, errPrefix);
        contextSequence = new ConstantValueSequence(QNameValue.fromQName(qName));
      }
      newContext.setVar(variable, contextSequence);
    }

    private void bindQName(Variable variable, QName qName, QueryContext2 newContext)
    {
      ContextSequence contextSequence = new ConstantValueSequence(QNameValue.fromQName(qName));
      newContext.setVar(variable, contextSequence);
    }

    private void bindInt(Variable variable, int value, QueryContext2 newContext)
    {
      ContextSequence contextSequence = new LongLiteralExpr(value);
      newContext.setVar(variable, contextSequence);
    }

    private void bindValues(Variable variable, List<MinetraXQueryValueIf> values, QueryContext2 newContext)
    {
      ContextSequence contextSequence;
      if (values == null)
      {
        contextSequence = new EmptySequence();
      }
      else
      {
        contextSequence = new ValueListSequence(values);
      }
      newContext.setVar(variable, contextSequence);
    }

    /**
     * Marks the end once the given branch is exhausted, which also ends the whole sequence.
     */
    private XQueryValue nextItem(ResultSequence result)
    {
      final XQueryValue next = result.nextItem();
      if (next == null)
      {
        atEnd = true;
      }
      return next;
    }

    private boolean isCatchAll(QName qName)
    {
      // Both parts must be the literal *, so a test like err:* is not a catch-all here and goes
      // through matches instead.
      return qName.getNamespaceURI().equals(WILDCARD) && qName.getLocalPart().equals(WILDCARD);
    }

    private boolean matches(QName name, MinetraXQueryException minetraXQueryException)
    {
      String code = minetraXQueryException.getW3CCode();
      String namespace = name.getNamespaceURI();
      // A test matches when its local part is * and its namespace is the errors namespace or *,
      // or, whatever its namespace, when its local part equals the error's W3C code.
      return ("http://www.w3.org/2005/xqt-errors".equals(namespace) || WILDCARD.equals(namespace))
        && WILDCARD.equals(name.getLocalPart()) || name.getLocalPart().equals(code);
    }

    @Override
    public int getFlags()
    {
      return 0;
    }
  }

  public void addCatchClause(CatchExpr catchExpr)
  {
    // Clauses are tried in the order they are added, so an earlier catch-all hides later clauses.
    this.catchClauses.add(catchExpr);
  }

}
