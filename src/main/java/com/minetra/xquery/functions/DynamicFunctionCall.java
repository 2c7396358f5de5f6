/*
 * Evaluates a call whose target function is computed at runtime. The target expression must yield
 * exactly one function item. Its definition is checked against a set of unsupported extension
 * functions, a context-item argument is added for standard functions that define one, and the
 * arity is compared with the argument count. A few standard functions implemented as expressions
 * are rewritten into their expression nodes and evaluated at once. Every other call returns a lazy
 * DynamicFunctionResult that invokes or partially applies the function when items are pulled.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xDB_10_5_13.XQueryFunctionItem;
import com.minetra.xquery.ExistsExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.NotExpr;
import com.minetra.xquery.RootExpr;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnorderedExpr;
import com.minetra.xquery.WrappingExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.ExprContext;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class DynamicFunctionCall
    extends WrappingExpr
{
    /**
     * Argument expressions as written in the query; evaluate may work on an extended local copy,
     * but this field is never reassigned after construction.
     */
    private XQueryExpr[] arguments;
    /**
     * Overwritten on each evaluate call and then read by every nested evaluation in that call, so
     * it is state shared between calls on the same instance.
     */
    private boolean ordered;
    private final boolean partialApplication; // is a partial application

    public DynamicFunctionCall(ExprInfo info, XQueryExpr expr, XQueryExpr[] args, boolean partialApplication)
    {
        super(info, expr);
        this.arguments = args;
        this.partialApplication = partialApplication;
    }

    @Override
    public String getElementName()
    {
        return "dynamic-function-call";
    }

    @Override
    public ResultSequence evaluate(ExprContext context, boolean ordered)
    {
        this.ordered = ordered;
        ResultSequence functionResult = expr.evaluate(context, this.ordered);
        // Exactly one item is required: null means an empty sequence, a non-function is a type
        // error, and a second item read afterwards rejects longer sequences, all with XPTY0004.
        ItemValue functionValue = functionResult.nextItem();
        if (functionValue == null)
            throw new MinetraXQueryErrorException(expr.getInfo(), "XPTY0004", "Function not found");
        if (!functionValue.isFunction())
            throw new MinetraXQueryErrorException(expr.getInfo(), "XPTY0004", functionValue.toString() + " is not a function");
        if (functionResult.nextItem() != null)
            throw new MinetraXQueryErrorException(expr.getInfo(), "XPTY0004", "Multiple function items found for one single dynamic function call");
        XQueryFunctionItem function = (XQueryFunctionItem) functionValue.asFunction();
        FunctionDefinition funDef = function.getFunctionDef();
        XQueryExpr[] arguments = this.arguments;

        // Checked before any argument handling, so an unsupported function fails even when its
        // argument count is also wrong.
        if (UNSUPPORTED_FUNCTIONS.contains(funDef.getQName()))
        {
            throw new MinetraXQueryUnsupportedException(expr.getInfo(), null, "Function " + funDef.getQName() + " not supported as function item");
        }
        
        // Only standard fn: functions with a context-item expression get an implicit argument;
        // other namespaces keep their arguments as written.
        if (funDef.getContextItemExpr() != null && funDef.getQName().getNamespaceURI().equals("http://www.w3.org/2005/xpath-functions"))
        {
            String localName = funDef.getQName().getLocalPart();
            // position at which the implicit context item argument is appended
            int argPosition = ("id".equals(localName) || "idref".equals(localName) || "lang".equals(localName) || "element-with-id".equals(localName)) ? 1 : 0;
            // The implicit argument is added only when no more than argPosition arguments were
            // given, and it always goes last. For example, fn:id called with one argument
            // (argPosition 1) gets the context item as its second argument. A position-0 function
            // called with no arguments gets it as its only one, and with one argument gets
            // nothing.
            if (arguments.length <= argPosition)
            {
                XQueryExpr[] newArgs = new XQueryExpr[arguments.length + 1];
                for (int i = 0; i < arguments.length; i++)
                    newArgs[i] = arguments[i];
                newArgs[newArgs.length - 1] = funDef.getContextItemExpr();
                // Only this call's local array is replaced; the field keeps the arguments as
                // written.
                arguments = newArgs;
            }
        }
        // Compared after the implicit argument is added, so a one-parameter function called with
        // zero arguments passes once its context item is appended.
        if (function.getArity() != arguments.length)
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Expected number of arguments: "
                    + function.getArity() + " but was: " + arguments.length);

        // Only the names below are rewritten; any other expression-implemented function falls
        // through to the generic result. fn:root ignores the arguments, and fn:position and
        // fn:last evaluate the definition's context-item expression instead. QName.equals ignores
        // the fn prefix, so only URI and local part must match.
        if (funDef.isImplementedAsExpression())
        {
            if (function.getName().equals(new QName("http://www.w3.org/2005/xpath-functions", "not", "fn")))
                return new NotExpr(info, arguments[0]).evaluate(context, this.ordered);
            else if (function.getName().equals(new QName("http://www.w3.org/2005/xpath-functions", "exists", "fn")))
                return new ExistsExpr(info, arguments[0], true).evaluate(context, this.ordered);
            else if (function.getName().equals(new QName("http://www.w3.org/2005/xpath-functions", "empty", "fn")))
                return new ExistsExpr(info, arguments[0], false).evaluate(context, this.ordered);
            else if (function.getName().equals(new QName("http://www.w3.org/2005/xpath-functions", "root", "fn")))
                return new RootExpr(info).evaluate(context, this.ordered);
            else if (function.getName().equals(new QName("http://www.w3.org/2005/xpath-functions", "unordered", "fn")))
                return new UnorderedExpr(info, arguments[0]).evaluate(context, this.ordered);
            else if (function.getName().equals(new QName("http://www.w3.org/2005/xpath-functions", "position", "fn")))
                return funDef.getContextItemExpr().evaluate(context, this.ordered);
            else if (function.getName().equals(new QName("http://www.w3.org/2005/xpath-functions", "last", "fn")))
                return funDef.getContextItemExpr().evaluate(context, this.ordered);
        }

        // Nothing is invoked yet; the call or partial application happens when the first item is
        // requested from the returned sequence.
        return new DynamicFunctionResult(info, context, arguments, function, this.ordered, partialApplication);
    }

    @Override
    public SequenceType getResultType()
    {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public void addProperties(ExprVisitor.PropertyVisitor properties)
    {
        super.addProperties(properties);
        properties.addProperty("partialApplication", partialApplication);
        // The arguments as written, without any implicit argument.
        properties.addProperty("numArgs", arguments.length);
        properties.addProperty("info", info);
    }

    @Override
    public void visitChildren(ExprVisitor visitor)
    {
        super.visitChildren(visitor);
        // Guards against a null array; the implicit context argument is not in the field, so it is
        // never visited.
        for (int i = 0; arguments != null && i < arguments.length; i++)
            visitor.visit(arguments[i]);
    }
    /**
     * Extension functions that are not supported as function items.
     */
    private static final Set<QName> UNSUPPORTED_FUNCTIONS = new HashSet<QName>() {{
        // Membership uses QName.equals, which compares namespace URI and local part only, so the
        // prefix of the called function's name does not matter.
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "create-library"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "delete"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "fts"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "insert-after"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "insert-document"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "insert-into"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "insert-into-as-first"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "insert-into-as-last"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "insert-before"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "java"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "metadata"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "move"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "remove"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "remove-library"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "rename-to"));
        add(new QName("http://www.x-hive.com/2001/08/xquery-functions", "replace-value-of"));       
    }};
}
