/*
 * Adapts boolean-computing results to the item interface: subclasses implement getBooleanValue,
 * and the final getValue wraps it via XQueryBooleanValue.getBooleanValue, so callers get an item.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Utility class for boolean expressions, overrides getValue(), converting
 * values when necessary
 *
 */
public abstract class BooleanResult extends SimpleResult {

    public BooleanResult(ExprInfo info, XQueryContext context) {
        super(info, context);
    }

    public abstract boolean getBooleanValue();

    public final XQueryValueIf getValue() {
        return XQueryBooleanValue.getBooleanValue(getBooleanValue());
    }
}
