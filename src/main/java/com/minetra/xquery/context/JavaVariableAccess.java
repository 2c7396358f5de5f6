/*
 * Expression that yields the value of a Java static field described by a FieldDescriptor.
 * Evaluation first asks the context's security policy whether the field's declaring class may be
 * used, then reads the field by reflection and converts the object into a result sequence.
 */
package com.minetra.xquery.context;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xDB_10_3_0.FieldDescriptor;
import com.minetra.xDB_10_3_0.JavaBridge;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;

public class JavaVariableAccess extends XQueryExpr {
    private final FieldDescriptor javaVar;
    private final String className;

    public JavaVariableAccess(ExprInfo info, FieldDescriptor variable) {
        super(info);
        javaVar = variable;
        // Computed once here and reused for both the security check and the "class" attribute
        // written by accept.
        className = variable.getField().getDeclaringClass().getName();
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        if (!context.getSecurityPolicy().allowMinetraJava(className)) {
            throw new MinetraXQuerySecurityException(info, "Query not allowed to use " + className);
        }
        try {
            // The null receiver means only a static field can be read this way.
            Object object = javaVar.getField().get(null);
            return JavaBridge.toResultSequence(getInfo(), context, object);
        } catch (IllegalArgumentException iae) {
            throw new MinetraXQueryInternalException(info, iae, "Failed to get access Java XQuery variable " + javaVar.getXQueryName() + "/" + javaVar.getJavaName());
        } catch (IllegalAccessException iae) {
            throw new MinetraXQueryInternalException(info, iae, "Failed to access Java XQuery variable " + javaVar.getXQueryName() + "/" + javaVar.getJavaName());
        }
    }


    @Override
    public SequenceType getSequenceType() {
        return javaVar.getSequenceType();
    }


    @Override
    public void accept(ExprVisitor.AttributeWriter visitor) {
        super.accept(visitor);
        visitor.writeAttribute("class", className);
    }

    @Override
    public String getElementName() {
        return "java-variable-access";
    }
}
