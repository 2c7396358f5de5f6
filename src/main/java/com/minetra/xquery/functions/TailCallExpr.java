/*
 * Turns a call in tail position into a deferred call: instead of running the function body, it
 * evaluates the argument bindings at once and returns a marker value that carries the target
 * function and those bindings. The marker, TailCall, supports only its two accessors. Hashing it
 * or converting it to a string raises an internal error, so it must be recognized and unpacked
 * before it reaches ordinary value handling.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.LocalBinding;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

public class TailCallExpr extends FunctionCallExpr {
    private final XQueryExpr[] args;

    public TailCallExpr(ExprInfo info, UserFunctionDef name, XQueryExpr[] args, boolean isImported) {
        super(info, name, args, isImported);
        this.args = args;
    }

    public XQueryResult createFunctionCallResult(XQueryContext context, boolean ordered, final UserFunctionDef userFunction) {
        // The bindings are computed when the result is created, not when its value is read, so
        // every call of getValue returns the same marker.
        final TailCall tailCall = new TailCall(userFunction, getBindings(info, context, ordered, userFunction, args, true));

        return new SimpleResult(info, context) {
            public XQueryValueIf getValue() {
                return tailCall;
            }
        };
    }

    static class TailCall extends XQueryValue {
        private final UserFunctionDef userFunction;
        private final LocalBinding[] bindings;

        public TailCall(UserFunctionDef userFunction, LocalBinding[] bindings) {
            this.userFunction = userFunction;
            this.bindings = bindings;
        }

        public UserFunctionDef getUserFunction() {
            return userFunction;
        }

        public LocalBinding[] getBindings() {
            return bindings;
        }

        /**
         * Throws because the marker is not a real XQuery value and must never be placed in a set
         * or map.
         */
        public int hashCode() {
            throw new MinetraXQueryInternalException("tail call use");
        }

        public String asString() {
            throw new MinetraXQueryInternalException("tail call use");
        }

        public short getBaseType() {
            return 402;
        }

        public String getXQueryTypeName() {
            return "tailcall";
        }

        public short getNodeType() {
            return 402;
        }
    }
}
