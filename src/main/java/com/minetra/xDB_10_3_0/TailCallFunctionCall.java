/*
 * Turns a call in tail position into a marker instead of evaluating it: evaluateWithUserFunction
 * binds the arguments with force set to true and returns a one-item iterator yielding a
 * TailCallValue that carries the function and its bindings. The enclosing FunctionCallIterator
 * recognizes the marker by node type 402 and runs the called body in its own loop, so the Java
 * stack does not grow with each recursive call.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.BufferedBinding;
import com.minetra.xDB_10_3_0.FunctionDefinition;
import com.minetra.xquery.context.XQueryContext;

public class TailCallFunctionCall extends FunctionCall {
    private final XQueryExpr[] arguments;

    public TailCallFunctionCall(ExprInfo info, FunctionDefinition name, XQueryExpr[] args, boolean imported) {
        super(info, name, args, imported);
        arguments = args;
    }

    @Override
    public ResultSequence evaluateWithUserFunction(XQueryContext context, boolean ordered, FunctionDefinition userFunction) {
        // Bindings are built here, at evaluation time with the caller's context, before the
        // current body is abandoned in favor of the called one.
        final TailCallValue tailCall = new TailCallValue(userFunction, makeBindings(exprInfo, context, ordered, userFunction, arguments, true));
        return new BaseIterator(exprInfo, context) {
            @Override
            public Item getSingleItem() {
                return tailCall;
            }
        };
    }

    /**
     * Exists only to carry a function and its bindings back to FunctionCallIterator; hashCode and
     * asString throw so the marker cannot pass as an ordinary value.
     */
    static class TailCallValue extends AtomicValue {
        private final FunctionDefinition userFunction;
        private final BufferedBinding[] bindings;

        public TailCallValue(FunctionDefinition userFunction, BufferedBinding[] bindings) {
            this.userFunction = userFunction;
            this.bindings = bindings;
        }

        public FunctionDefinition getUserFunction() {
            return userFunction;
        }

        public BufferedBinding[] getBindings() {
            return bindings;
        }

        @Override
        public int hashCode() {
            throw new MinetraXQueryInternalException("tail call use");
        }

        @Override
        public String asString() {
            throw new MinetraXQueryInternalException("tail call use");
        }

        @Override
        public short getTypeCode() {
            return 402;
        }

        @Override
        public String getXQueryTypeName() {
            return "tailcall";
        }

        @Override
        public short getNodeType() {
            // getNext in FunctionCallIterator tests this node type, not the type code, to spot the
            // marker.
            return 402;
        }
    }
}
