/*
 * Adapts a boolean-valued computation to the single-item iterator contract: subclasses give only
 * getBooleanValue, and getSingleItem wraps it as an xs:boolean item.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public abstract class BooleanIterator extends OnceIterator {
    /**
     * Only forwards to OnceIterator; this class keeps no state of its own.
     */
    public BooleanIterator(ExprInfo info, QueryContext2 context) {
        super(info, context);
    }

    /**
     * 计算表达式的布尔值
     * @return 返回布尔值
     */
    @Override
    public abstract boolean getBooleanValue();

    @Override
    public final XQueryValue getSingleItem() {
        // The item is rebuilt from getBooleanValue on every call, so it is not cached.
        return BooleanValue.valueOf(getBooleanValue());
    }
}
