/*
 * Evaluates a function reference to a single function item: each evaluation returns an iterator
 * whose single item is a FunctionItemValue wrapping the stored FunctionDefinition together with
 * the evaluation context. Its static type is always FUNCTION_ITEM.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

/**
 * This class represents a Function item
 */
public class FunctionItem extends XQueryExpr {

    private final FunctionDefinition functionDefinition;

    public FunctionItem(ExprInfo info, FunctionDefinition functionDefinition) {
        super(info);
        this.functionDefinition = functionDefinition;
    }

    @Override
    public String getElementName() {
        return "FunctionItemExpr";
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new FunctionItemIterator(context);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.FUNCTION_ITEM;
    }

    private final class FunctionItemIterator extends BaseIterator {

        public FunctionItemIterator(XQueryContext context) {
            super(FunctionItem.this.exprInfo, context);
        }

        @Override
        public Item getSingleItem() {
            // Builds a new value on each call, passing null and false as fixed arguments alongside
            // the context and definition.
            return new FunctionItemValue(context, null, FunctionItem.this.functionDefinition, false);
        }
    }
}
