package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Type-checked deep-equal over two sequences, with an optional collation string as third argument.
 * The same three-entry signature is returned for both arities.
 */
public class DeepEqual extends DeterministicTypeCheckedFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.ITEM_STAR,
                                                     SequenceType.ITEM_STAR,
                                                     SequenceType.ATOMIC_318};

    public boolean checkNargs(int argc) {
        return argc == 2 | argc == 3;
    }

    private static class DeepEqualResult extends SimpleResult {
        private StringCollator collator;
        private final XQueryResult result1;
        private final XQueryResult result2;

        DeepEqualResult(ExprInfo info, XQueryContext context, boolean ordered_required, XQueryResult[] args) {
            super(info, context);
            // With two arguments the static default collation is used. Otherwise the third
            // argument's value names the collation, which is resolved once, when the result is
            // built.
            if (args.length == 2) {
                collator = context.getStaticContext().getDefaultCollation();
            } else {
                collator = XQueryUtil.getCollator(info, args[2].getValue(), context);
            }
            result1 = args[0];
            result2 = args[1];
        }

        /**
         *
         * @return  true  if $arg1 and $arg2 are deep-equal to each other;
         *          false otherwise.
         * In general, two sequences are deep-equal if they contain items that
         * are pairwise deep-equal; and two items are deep-equal if they are either atomic values of 
         * the same type that are equal, or nodes of the same kind, with the same name, whose children 
         * are deep-equal. This is defined more precisely below. 
         *
         * Note that the rules for deep-equality ignores some details, such as strict type checking of 
         * atomic values, the type annotations of element and attribute nodes, and the prefixes in node 
         * names.
         *
         * If $arg1 and $arg2 are both of type xs:string or a type derived from xs:string, then they are 
         * deep-equal if they are equal according to the rules of the fn:compare function using the 
         * collation that is used by the function-call.
         *
         * If $arg1 and $arg2 are both of numeric type, then they are deep-equal when both are NaN, or when the values are equal. In this rule, positive and negative zero are considered equal.
         * If $arg1 and $arg2 are not both of the same general type in the type hierarchy (for example, 
         * not both string or a type derived from string, and not both untypedAtomic, and not both 
         * numeric, or not both dateTime, and not both of a user-defined type derived from the same type), 
         * they are not deep-equal.
         *
         * If $arg1 and $arg2 are of any other atomic type, then they are deep-equal if $arg1 eq $arg2
         *
         * Two element or attribute nodes are deep-equal if the following conditions are all true:
         *  They have the same node kind.
         *  They have the same name.
         *  They have the same number of attributes, and for each attribute $A1 in $arg1 there is an 
         *  attribute $A2 in $arg2 that is deep-equal to it.
         *  Corresponding attributes with the same name do not need to appear in any particular order.
         *  They have the same number of children and the element children that are at corresponding 
         *  positions in the child sequences are deep-equal.
         * [Definition: Element children are at corresponding positions in two sequences if the sequence 
         *   of element children in the first sequence and the sequence of element children in the second 
         *   sequence contain the same element nodes in the same order.]
         * Two text nodes are deep-equal if they have the same string value.
         * Two processing instruction nodes are deep-equal if they have the same target and the same string value.
         * Two namespace nodes are deep-equal if they have the same name and the same string value.
         * Two comment nodes are deep-equal if they have the same string value.
         * Two document nodes are deep-equal if their children that are element nodes, text nodes, and 
         * processing instructions are pairwise deep-equal.
         */
        
        public XQueryValueIf getValue() {

            // Starting from true means that two empty sequences, or two that end together with
            // every pair equal, compare as deep-equal.
            boolean result = true;
            while(true) {
                XQueryValueIf value1 = result1.getNext();
                // Items are pulled pairwise, one from each side per round, so neither sequence is
                // materialized. When only one side has run out, a null item is passed to
                // deepEqual.
                XQueryValueIf value2 = result2.getNext();
                if (value1 == null && value2 == null)
                    break;
                
                // A function item on either side raises FOTY0015 before that pair is compared,
                // even if all earlier pairs matched.
                if( (value1!=null && value1.isFunction()) || (value2!=null && value2.isFunction()) )
                    throw new MinetraXQueryErrorException(getInfo(), "FOTY0015", "Function item argument not allowed");
                
                // The first unequal pair ends the loop and leaves the rest of both inputs unread.
                if(!XQueryUtil.deepEqual(value1, value2, collator)) {
                    result = false;
                    break;
                }
            }
            return XQueryBooleanValue.getBooleanValue(result);
        }
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 301);
    }

    protected XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered_required, XQueryResult[] args) {
        XQueryResult res = new DeepEqualResult(info, context, ordered_required, args);
        return res;
    }

    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
