package com.minetra.xquery;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

public abstract class BooleanValue extends BaseIterator {
    public BooleanValue(ExprInfo info, XQueryContext context) {
        super(info, context);
    }

    /**
     * 计算表达式的布尔值
     * @return 返回布尔值
     */
    @Override
    public abstract boolean getBooleanValue();

    @Override
    public final Item getItem() {
        // The item is rebuilt from getBooleanValue on every call, so it is not cached.
        return com.minetra.xDB_10_3_0.BooleanValue.fromBoolean(getBooleanValue());
    }
}
