package com.minetra.xquery.functions.string;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String handling: fn:tokenize.
 * For this function, there has to be a way to test whether a pattern matches the empty string.
 */
public class Tokenize extends DeterministicTypeCheckedFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.ATOMIC_318,
            SequenceType.ATOMIC_318
    };

    @Override
    public boolean checkNargs(final int nargs) {
        return (nargs == 2 || nargs == 3);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 1);
    }

    private static final class TokenizerResult extends XQueryResult {

        private final Iterator<String> iterator;

        TokenizerResult(final ExprInfo info, final XQueryContext context, final XQueryResult[] args) {
            super(info, context);

            XQueryValueIf value = args[0].getValue();
            if (value != null) {
                String input = value.asString();
                String regexp = args[1].getValue().asString();
                String flags;
                if (args.length == 3) {
                    flags = args[2].getValue().asString();
                } else {
                    flags = "";
                }
                if (!input.equals("")) {
                    final Pattern pattern = SchemaRegularExpression.compile(info, regexp, flags);
                    if (pattern.matcher("").matches()) { // patterns matching the empty string are not allowed
                        throw new MinetraXQueryErrorException(info, "FORX0003", "fn:tokenize(): pattern matches empty string");
                    }

                    final Matcher matcher = pattern.matcher(input);
                    List<String> stringList = Lists.newArrayList();
                    int beginIndexSubstring = 0;
                    while (matcher.find()) {
                        stringList.add(input.substring(beginIndexSubstring, matcher.start()));
                        beginIndexSubstring = matcher.end();
                    }
                    stringList.add(input.substring(beginIndexSubstring, input.length()));
                    iterator = stringList.iterator();
                } else {
                    iterator = Iterators.emptyIterator();
                }
            } else {
                iterator = Iterators.emptyIterator();
            }
        }

        public XQueryValueIf getNext() {
            if (iterator.hasNext()) {
                return new XQueryStringValue(iterator.next());
            } else {
                return null;
            }
        }

        public int getProperties() {
            return 0;
        }
    }

    public XQueryResult callTyped(final ExprInfo info, final XQueryContext context, final boolean global, final XQueryResult[] args) {
        return new TokenizerResult(info, context, args);
    }

    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
