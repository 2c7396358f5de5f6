package com.minetra.xquery.functions.minetra;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;

/**  takes a single parameter and
 * forces the content of the query input into memory.
 */
public class Force extends DeterministicFunction {

    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, final boolean global, final XQueryExpr[] args) {
        XQueryResult res = new MinetraForceResult(info, context, global, args);
        return res;
    }

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    private static class MinetraForceResult extends XQueryResult {
        private final XQueryResult result;
        private ArrayList<XQueryValueIf> contents;
        private int index;

        MinetraForceResult(final ExprInfo info, final XQueryContext context, final boolean global, final XQueryExpr[] args) {
            super(info, context);
            result = args[0].createResult(context, global);

            if (contents == null) {
                contents = new ArrayList<XQueryValueIf>();
            }

            contents.clear();
            XQueryValueIf value;
            while ((value = result.getNext()) != null) {
                contents.add(value);
            }
            index = 0;
        }

        public XQueryValueIf getNext() {
            if (index < contents.size()) {
                return contents.get(index++);
            } else {
                return null;
            }
        }

        public int getProperties() {
            return result.getProperties();
        }

    }

    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating() {
        return false;
    }
}
