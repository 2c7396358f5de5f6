/*
 * Calls the highlighter set in the static context with the query's full-text search tokens and the
 * function's own arguments, and returns whatever it gives back. The result's constructor flattens
 * the context's token groups into three parallel lists: term, position and group number. It passes
 * them as the first three iterators, followed by one iterator per argument. The highlighter's
 * returned objects are wrapped in a SequenceFlattener, which getSequence exposes. All of this
 * happens once, when the result is created.
 */
package com.minetra.xquery.functions.minetra;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExternalResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.MinetraXQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.PhraseTerms;
import com.minetra.xquery.fts.search.SingleTermWithPosition;
import com.minetra.xquery.fts.search.Terms;
import com.minetra.xquery.functions.FunctionIf;
import com.minetra.xquery.functions.SequenceFlattener;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;
import java.util.List;

/**
 * Implements the minetra:highlight() function.
 */
public class Highlight implements FunctionIf {

    @Override
    public boolean checkNargs(final int argc) {
        // Any number of arguments is accepted; each adds another iterator after the three token
        // lists.
        return true;
    }

    @Override
    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, final boolean ordered, final XQueryExpr[] args) {
        return new HighlightResult(info, context, args);
    }

    private static final class HighlightResult extends ExternalResult {

        private HighlightResult(final ExprInfo info, final XQueryContext context, final XQueryExpr[] args) {
            // The message pattern with {0} is handed to the ExternalResult base class.
            super(info, context, "class \"{0}\" not a legal result in minetra:highlight call");

            final MinetraXQueryExtensionFunctionIf highlighter = context.getStaticContext().getHighlighter();
            // Without a highlighter the call fails at once rather than returning an empty
            // sequence.
            if (highlighter == null) {
                throw new MinetraXQueryErrorException(getInfo(), null, "No highlighter set in minetra:highlight call");
            }
            List<Iterator<MinetraXQueryValueIf>> userResult = Lists.newArrayListWithExpectedSize(args.length + 1);

            context.getFullTextSearchTokens();

            // The three lists grow together, so the i-th entries of terms, positions and phrases
            // describe one token.
            final List<MinetraXQueryValueIf> terms = Lists.newArrayList();
            final List<MinetraXQueryValueIf> positions = Lists.newArrayList();
            final List<MinetraXQueryValueIf> phrases = Lists.newArrayList();

            // index numbers the top-level token groups from 1. Every group increments it,
            // including groups that match neither branch and add no entries, so group numbers can
            // skip. Example: tokens [single "a" at 1, phrase of "b" at 2 and "c" at 3] give terms
            // [a, b, c], positions [1, 2, 3] and phrases [1, 2, 2].
            int index = 0;
            for (final Terms termsWithPosition : context.getFullTextSearchTokens()) {
                index++;
                if (termsWithPosition instanceof PhraseTerms) {
                    // Phrase members are either single terms or nested phrases. Nested phrases are
                    // flattened one more level and their members are cast to single terms, all
                    // tagged with the outer group's number.
                    for(final Terms termWithPosition : ((PhraseTerms)termsWithPosition).getTerms()) {
                        if(termWithPosition instanceof SingleTermWithPosition) {
                            final SingleTermWithPosition single = (SingleTermWithPosition) termWithPosition;
                            terms.add(new XQueryStringValue(single.getTerm()));
                            positions.add(XQueryIntegerValue.create(single.getPosition()));
                            phrases.add(XQueryIntegerValue.create(index));
                        } else {
                            final PhraseTerms multiTerms = (PhraseTerms) termWithPosition;
                            for(final Terms termsInPhrase : multiTerms.getTerms()) {
                                final SingleTermWithPosition single = (SingleTermWithPosition) termsInPhrase;
                                terms.add(new XQueryStringValue(single.getTerm()));
                                positions.add(XQueryIntegerValue.create(single.getPosition()));
                                phrases.add(XQueryIntegerValue.create(index));
                            }
                        }
                    }

                } else if (termsWithPosition instanceof SingleTermWithPosition) {
                    terms.add(new XQueryStringValue(((SingleTermWithPosition) termsWithPosition).getTerm()));
                    positions.add(XQueryIntegerValue.create(((SingleTermWithPosition) termsWithPosition).getPosition()));
                    phrases.add(XQueryIntegerValue.create(index));
                }
            }

            userResult.add(terms.iterator());
            userResult.add(positions.iterator());
            userResult.add(phrases.iterator());

            // Arguments follow the token lists in argument order, each evaluated in ordered mode.
            for (final XQueryExpr arg : args) {
                final XQueryResult result = arg.createResult(context, true);
                userResult.add(MinetraXQueryResult.create(result));
            }

            // Java cannot create a generic array directly, so a raw Iterator array of the exact
            // size is cast and then filled by toArray.
            Iterator<?>[] rawArray = new Iterator[userResult.size()];
            @SuppressWarnings("unchecked")
            Iterator<XQueryValueIf>[] castArray = (Iterator<XQueryValueIf>[]) rawArray;
            Iterator<XQueryValueIf>[] typedArray = userResult.toArray(castArray);
            final Object[] callResult = highlighter.call(typedArray);
            userValues = new SequenceFlattener(callResult);
        }

        private final SequenceFlattener userValues;

        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        protected Iterator<?> getSequence() {
            return userValues;
        }

    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public boolean isNonDeterministic() {
        // The output depends on the context's search tokens and on the external highlighter, not
        // only on the arguments.
        return true;
    }

}
