/*
 * Runs the minetra:java call eagerly. evaluate builds a JavaCallSequence, and its constructor does
 * all the work: it reads the class name, checks the session security policy, and loads and
 * instantiates the class through the session. It then turns each remaining argument into an
 * iterator, calls the extension function once, and keeps the returned array in a
 * FlatteningIterator. The ConvertingSequenceExpr base then serves items from that iterator through
 * getSequence. The function is declared side-effecting and not updating.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ConvertingSequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.BuiltinFunction;
import com.minetra.xquery.functions.FlatteningIterator;

import java.util.Iterator;

/**
 * Implements minetra:java. The first argument names a class implementing
 * MinetraXQueryExtensionFunctionIf, and every further argument is passed to that class's call
 * method.
 */
public class JavaCallFunction implements BuiltinFunction {

    private static class JavaCallSequence extends ConvertingSequenceExpr {
        JavaCallSequence(ExprInfo info, QueryContext2 context, XQueryExpr[] args) {
            super(info, context, "class \"{0}\" not a legal result in minetra:java call");
            ResultSequence result = args[0].evaluate(context, true);
            XQueryValue value = result.getSingleItem();
            // A null single item is reported as XPTY0004 for an empty class-name sequence, before
            // any security check is made.
            if (value == null)
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as classname in minetra:java call");
            String name = value.asString();
            // The policy check comes before classForName, so a name the policy denies is never
            // loaded or instantiated.
            if (!context.getSecurityPolicy().allowMinetraJava(name))
                throw new MinetraXQuerySecurityException(info, "Query not allowed to instantiate " + name);

            MinetraXQueryExtensionFunctionIf function;
            try {
                // The class is resolved through the session's classForName, and newInstance runs
                // its no-argument constructor; a class that does not implement the interface fails
                // the cast and is mapped to its own error below.
                Class<?> userClass = context.getSession().classForName(name);
                Object instance = userClass.newInstance();
                function = (MinetraXQueryExtensionFunctionIf) instance;
            } catch (ClassNotFoundException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not found in minetra:java call");
            } catch (InstantiationException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not instantiable in minetra:java call");
            } catch (IllegalAccessException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not accessible in minetra:java call");
            } catch (ClassCastException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" in minetra:java call does not implement MinetraXQueryExtensionFunctionIf");
            }

            // Holds one iterator per argument after the class name, so the index is shifted by
            // one; for example, a call with three arguments hands the user function two iterators,
            // built from args[1] and args[2].
            Iterator<? extends MinetraXQueryValueIf>[] userResult = new XQueryResult[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                result = args[i].evaluate(context, true);
                userResult[i - 1] = XQueryResult.toIterable(result);
            }

            // The user function runs once, during construction, so its effects happen as soon as
            // evaluate is called, even if no result item is ever read.
            Object[] callResult = function.call(userResult);
            sequence = new FlatteningIterator(callResult);
        }

        @Override
        protected Iterator<?> getSequence() { return sequence; }

        @Override
        public int getFlags() { return 0; }

        private final FlatteningIterator sequence;
    }

    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
        return new JavaCallSequence(info, context, args);
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        // Needs the class name plus at least one value for the call.
        return argc > 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        // Builds an array the size of argc: position 0 takes the class-name atomic type, and every
        // later position accepts any item sequence.
        SequenceType[] types = new SequenceType[argc];
        types[0] = SequenceType.ATOMIC_318;
        for (int k = 1; k < argc; k++)
            types[k] = SequenceType.ITEM_STAR;
        return types;
    }

    @Override
    public boolean isUpdating() { return false; }

    /**
     * Reported as side-effecting because arbitrary user code runs during evaluation.
     */
    @Override
    public boolean isSideEffecting() { return true; }

}
