package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.context.FunctionDecl;

import java.util.Iterator;

/**
 * Calls a declared external function through the extension function registered in the query context.
 */

public class ExternalFunctionCall extends XQueryExpr {
    
    private final XQueryExpr arguments[];
    private final FunctionDecl userFunction;
    
    /**
     * The external call runs in this constructor. Arguments are evaluated and the function invoked
     * as soon as the result object is created, not on first read.
     */
    private class ExternalFunctionResult extends SequenceResult {
        public ExternalFunctionResult(ExprInfo info, ExprContext context, MinetraXQueryExtensionFunctionIf extensionFunction) {
            super(info, context, "Value returned from external function {1} of class \"{0}\" is not " +
                    "a legal result for external functions", extensionFunction.getClass().getName());
            
            @SuppressWarnings("unchecked")
            Iterator<? extends MinetraXQueryValueIf> params[] = new XQueryResult[arguments.length];
            
            SequenceType signature[] = userFunction.getSignature();
                
            // Each argument is evaluated in ordered mode. It is checked against its declared
            // parameter type only when that type is non-null.
            for (int i = 0; i < arguments.length; i++)  {
                ResultSequence res = arguments[i].evaluate(context, true);
                if (signature[i] != null)
                    res.checkType(info, "parameter #{0} to external function {1}", new Object[] { Integer.valueOf(i), userFunction.getName() }, signature[i], true);
                
                params[i] =  XQueryResult.toIterable(res);
            }
            
            // The returned array supplies the sequence's items in order.
            Object callResult[] = extensionFunction.call(params);
            resultSequence = new ExternalResultIterator(callResult);
        }

        private final ExternalResultIterator resultSequence;

        @Override
        public int getItemCount() {
            return 0;
        }
        
        @Override
        protected Iterator<?> getSequence() {
            return resultSequence;
        }
    }


    public ExternalFunctionCall(ExprInfo info, FunctionDecl userFunction, XQueryExpr args[]) {
        super(info);
        this.userFunction = userFunction;
        this.arguments = args;
    }
    
    @Override
    public ResultSequence evaluate(ExprContext context, boolean ordered) {
        MinetraXQueryExtensionFunctionIf extensionFunction;
        
        // check if we can find the function externally
        extensionFunction = context.getExternalFunction(userFunction.getName());
        // A declared external function with nothing registered under its name fails here, before
        // any argument is evaluated.
        if (userFunction.isExternal() && extensionFunction == null) {
            throw new MinetraXQueryErrorException(info, null, "Access to undefined external function " + userFunction.getName() + "/" + userFunction.getArity());
        }
             
        // check return type
        if (userFunction.getResultType() != null)
            return new ExternalFunctionResult(info, context, extensionFunction).checkType(info, "return type of external function {0}",new Object[] {userFunction.getName()}, userFunction.getResultType(), true);
        else
            return new ExternalFunctionResult(info, context, extensionFunction);
    }


    @Override
	public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }


	@Override
	public String getElementName() {
		return "external-function-call";
	}
}
