/*
 * Lets a query run a user-supplied class. The first argument names the class, which is checked
 * against the security policy, loaded through the session and instantiated with its no-argument
 * constructor. It is then called with iterators over the remaining arguments, and the objects it
 * returns become the result sequence. All of this happens in the JavaCallIterator constructor, so
 * the call runs when the sequence is created, before any item is read.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ObjectSequenceIterator;
import com.minetra.xquery.QueryResult;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

/**
 * Argument 0 names a class implementing MinetraXQueryExtensionFunctionIf; the remaining arguments go
 * to its call method. At least two arguments are required.
 */
public class JavaCallFunction implements BuiltinFunction
{
    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext qctx, boolean ordered, XQueryExpr[] argv) {
        ResultSequence res = new JavaCallIterator(info, qctx, argv);
        return res;
    }

    @Override
    public boolean acceptsArity(int argc)
    {
        return argc > 1;
    }

    private static class JavaCallIterator extends ObjectSequenceIterator
    {
        private final ValueSequenceIterator results;
        
        JavaCallIterator(ExprInfo info, XQueryContext context, XQueryExpr[] argv)
        {
            super(info, context, "class \"{0}\" not a legal result in minetra:java call");
            // Only the first item of the class-name argument is used; an empty sequence is a type
            // error, XPTY0004.
            ResultSequence result = argv[0].evaluateSequence(context, true);
            Item value = result.getFirstItem();
            if (value == null)
            {
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as classname in minetra:java call");
            }

            MinetraXQueryExtensionFunctionIf function;
            {
                String name = value.asString();
                // The policy check comes before classForName, so a refused name is never loaded or
                // instantiated.
                if (!context.getSecurityPolicy().allowMinetraJava(name))
                {
                    throw new MinetraXQuerySecurityException(info, "Query not allowed to instantiate " + name);
                }
                // Each failure (unknown class, no usable constructor, inaccessible constructor,
                // wrong interface) is rethrown as a query error that names the class and keeps the
                // cause.
                try
                {
                    Class<?> userClass = context.getSession().classForName(name);
                    Object instance = userClass.newInstance();
                    // A class that loads but does not implement the extension interface fails on
                    // this cast, and is caught below as ClassCastException.
                    function = (MinetraXQueryExtensionFunctionIf) instance; 
                }
                catch (ClassNotFoundException e)
                {
                    throw new MinetraXQueryErrorException(info, null, e, "class \""+name+"\" not found in minetra:java call");
                }
                catch (InstantiationException e)
                {
                    throw new MinetraXQueryErrorException(info, null, e, "class \""+name+"\" not instantiable in minetra:java call");
                }
                catch (IllegalAccessException e)
                {
                    throw new MinetraXQueryErrorException(info, null, e, "class \""+name+"\" not accessible in minetra:java call");
                }
                catch (ClassCastException e)
                {
                    throw new MinetraXQueryErrorException(info, null, e, "class \""+name+"\" in minetra:java call does not implement MinetraXQueryExtensionFunctionIf");
                }
            }
            // The array is created as QueryResult[] and assigned to a generic array type, hence
            // the suppressed warning. It holds one iterator per argument after the class name, so
            // argv[i] lands in userResult[i-1]: a call with (name, a, b) passes [a, b].
            @SuppressWarnings("unchecked")
            java.util.Iterator<? extends MinetraXQueryValueIf>[] userResult = new QueryResult[argv.length-1];
            for (int i = 1; i < argv.length; i++)
            {
                result = argv[i].evaluateSequence(context, true);
                userResult[i-1] = QueryResult.fromSequence(result);
            }
            // The user function is called exactly once. Its Object[] is wrapped so that
            // getSequence hands the objects out in order.
            Object[] callResult = function.call(userResult);
            results = new ValueSequenceIterator(callResult);
        }

        @Override
        public int getProperties()
        {
            return 0;
        }

        @Override
        protected java.util.Iterator<?> getSequence()
        {
            return results;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR; 
    }

    @Override
    public boolean isUpdating()
    {
        return false;
    }

    @Override
    public boolean hasSideEffects()
    {
        return true;
    }
}
