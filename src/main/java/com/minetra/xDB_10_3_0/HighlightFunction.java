/*
 * Passes the current query's full-text search tokens, followed by any call arguments, to a
 * highlighter extension taken from the static context, and returns the objects it returns. All the
 * work happens in the HighlightIterator constructor. It flattens the tokens into three parallel
 * lists (term, position, phrase number) and puts their iterators first. It then appends one
 * iterator per evaluated argument, calls the highlighter once, and wraps the returned array in the
 * ValueSequenceIterator that getSequence hands out.
 */
package com.minetra.xDB_10_3_0;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ObjectSequenceIterator;
import com.minetra.xquery.QueryResult;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.PositionedTerm;
import com.minetra.xquery.fts.search.TermBase;
import com.minetra.xquery.fts.search.TermSequence;

import java.util.List;

public class HighlightFunction implements BuiltinFunction {

    @Override
    public boolean acceptsArity(int argc)
    {
        // Any argument count, including zero, is accepted; the arguments only follow the three
        // token lists passed to the highlighter.
        return true;
    }

    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext qctx, boolean ordered, XQueryExpr[] argv)
    {
        return new HighlightIterator(info, qctx, argv);
    }

    private static final class HighlightIterator extends ObjectSequenceIterator
    {

        private HighlightIterator(ExprInfo info, XQueryContext qctx, XQueryExpr[] argv)
        {
            // Message template for a returned object whose class cannot be used as a result, with
            // {0} standing for the class.
            super(info, qctx, "class \"{0}\" not a legal result in minetra:highlight call");
            MinetraXQueryExtensionFunctionIf highlighter = qctx.getStaticContext().getHighlighter();
            // Without a highlighter in the static context there is nothing to call, so the call
            // fails at once.
            if (highlighter == null) {
                throw new MinetraXQueryErrorException(getExprInfo(), null, "No highlighter set in minetra:highlight call");
            }
            List<java.util.Iterator<MinetraXQueryValueIf>> userResult = Lists.newArrayListWithExpectedSize(argv.length+1);
            
            qctx.getFullTextSearchTokens();
            List<MinetraXQueryValueIf> terms = Lists.newArrayList();
            List<MinetraXQueryValueIf> positions = Lists.newArrayList();
            List<MinetraXQueryValueIf> phrases = Lists.newArrayList();
            // index counts top-level tokens from 1 and becomes the phrase number, and every term
            // of a TermSequence shares its sequence's number. For tokens [a, (b c)] the lists are
            // terms [a, b, c], each term's own position, and phrases [1, 2, 2]. A token of any
            // other kind adds no entries but still uses up an index number.
            int index = 0;
            for (TermBase termsWithPosition : qctx.getFullTextSearchTokens()) {
                index++;
                if (termsWithPosition instanceof TermSequence) {
                    for (PositionedTerm termWithPosition : ((TermSequence)termsWithPosition).getTerms()) {
                        terms.add(new StringValue(termWithPosition.getTerm()));
                        positions.add(IntegerFactory.fromInt(termWithPosition.getPosition()));
                        phrases.add(IntegerFactory.fromInt(index));
                    }
                } else if (termsWithPosition instanceof PositionedTerm){
                    terms.add(new StringValue(((PositionedTerm)termsWithPosition).getTerm()));
                    positions.add(IntegerFactory.fromInt(((PositionedTerm)termsWithPosition).getPosition()));
                    phrases.add(IntegerFactory.fromInt(index));
                }
            }
            // The order is fixed: terms, positions and phrase numbers are always the first three
            // iterators, and the arguments follow in call order.
            userResult.add(terms.iterator());
            userResult.add(positions.iterator());
            userResult.add(phrases.iterator());

            for (XQueryExpr arg : argv) {
                // Each argument is evaluated here in the constructor, ordered, and adapted to an
                // iterator of values for the highlighter.
                ResultSequence result = arg.evaluateSequence(qctx, true);
                userResult.add(QueryResult.fromSequence(result));
            }
            // toArray needs an array of the element type, and Java cannot create a generic array
            // directly, so a raw Iterator array is cast, with the unchecked warning suppressed.
            final java.util.Iterator<?>[] tmp = new java.util.Iterator[userResult.size()];
            @SuppressWarnings("unchecked")  final java.util.Iterator<Item>[] argsArray = (java.util.Iterator<Item>[])(tmp);
            java.util.Iterator<Item>[] array = userResult.toArray(argsArray);
            Object[] callResult = highlighter.call(array);
            
            // The highlighter's returned objects become this sequence's items, in the order of the
            // array.
            results = new ValueSequenceIterator(callResult);
        }

        private final ValueSequenceIterator results;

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
