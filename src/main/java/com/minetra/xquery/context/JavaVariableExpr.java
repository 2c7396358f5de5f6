/*
 * Exposes the current value of a static Java field as an XQuery sequence. Evaluation first asks
 * the context's security policy whether the declaring class may be used. It then reads the field
 * with a null receiver and wraps the result through JavaModule. Reflection failures become
 * internal query errors that name the variable.
 */
package com.minetra.xquery.context;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xDB_10_5_11.JavaModule;
import com.minetra.xDB_10_5_11.JavaStaticField;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;

/**
 * Access to a static Java field as an XQuery variable
 */
public class JavaVariableExpr extends XQueryExpr {
    private final JavaStaticField variable;
    private final String className;

    public JavaVariableExpr(ExprInfo info, JavaStaticField variable) {
        super(info);
        this.variable = variable;
        // The declaring class name is computed once here and serves both the security check and
        // the plan attribute.
        className = variable.getField().getDeclaringClass().getName();
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        // check if context is allowed to use this feature
        if (!context.getSecurityPolicy().allowMinetraJava(className)) {
            throw new MinetraXQuerySecurityException(exprInfo, "Query not allowed to use " + className);
        }

        try {
            // The value is read again at each evaluation, so later changes to the static field are
            // seen by later queries.
            Object object = variable.getField().get(null);

            return JavaModule.wrapJavaValue(getExprInfo(), context, object);
        } catch (IllegalArgumentException ex) {
            throw new MinetraXQueryInternalException(exprInfo, ex, "Failed to get access Java XQuery variable "
                    + variable.getNamespaceURI() + "/" + variable.getJavaName());
        } catch (IllegalAccessException ex) {
            throw new MinetraXQueryInternalException(exprInfo, ex, "Failed to access Java XQuery variable "
                    + variable.getNamespaceURI() + "/" + variable.getJavaName());
        }
    }

    @Override
    public SequenceType getSequenceType() {
        return variable.getSequenceType();
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        super.visitAttributes(visitor);
        visitor.setAttribute("class", className);
    }

    @Override
    public String getElementName() {
        return "java-variable-access";
    }
}
