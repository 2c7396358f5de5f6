package com.minetra.xDB_10_5_13;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.ExprContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A function implemented as a Java method.
 */
public class JavaMethodFunction extends JavaFunctionDefinition {
    private final Method method;
    private final String className;
    private final boolean instanceMethod;

    public JavaMethodFunction(Method method) {
        super(JavaTypeMapper.toXQueryName(method.getName()), method.getName(),
                parameterDescriptors(method, method.getGenericParameterTypes()), JavaTypeMapper.TypeDescriptor.forType(method.getGenericReturnType()));
        this.method = method;
        this.className = method.getDeclaringClass().getName();
        this.instanceMethod = !Modifier.isStatic(method.getModifiers());
    }

    @Override
    protected ResultSequence invoke(ExprInfo exprInfo, ExprContext exprContext, boolean ordered, ResultSequence[] argumentResults) {
        // The policy check runs on every call, before any argument is converted, so a disallowed
        // class is never touched.
        if (!exprContext.getSecurityPolicy().allowMinetraJava(className)) {
            throw new MinetraXQuerySecurityException(exprInfo, "Query not allowed to use " + className);
        }
        Object instance = null;
        // for instance methods the first argument is the receiver
        Object[] javaArguments = instanceMethod ? new Object[arity - 1] : new Object[arity];
        try {
            if (instanceMethod) {
                instance = parameterTypes[0].toJava(argumentResults[0]);
                for (int i = 1; i < arity; i++) {
                    javaArguments[i - 1] = parameterTypes[i].toJava(argumentResults[i]);
                }
            } else {
                for (int i = 0; i < arity; i++) {
                    javaArguments[i] = parameterTypes[i].toJava(argumentResults[i]);
                }
            }
            // instance stays null for static methods, where Method.invoke ignores the receiver.
            Object result = method.invoke(instance, javaArguments);
            return JavaTypeMapper.toResultSequence(exprInfo, exprContext, result);
        } catch (IllegalArgumentException e) {
            throw new MinetraXQueryInternalException(exprInfo, e, "Failed to invoke Java module function " + getXQueryName() + "/" + getJavaName());
        } catch (IllegalAccessException e) {
            throw new MinetraXQueryInternalException(exprInfo, e, "Failed to invoke Java module function" + getXQueryName() + "/" + getJavaName());
        } catch (InvocationTargetException e) {
            // XQuery errors raised inside the Java method are rethrown unchanged with this call
            // site appended, so the query sees the original error. Any other exception is wrapped.
            if (e.getTargetException() instanceof MinetraXQueryException) {
                MinetraXQueryException xqe = (MinetraXQueryException) e.getTargetException();
                xqe.addStackTraceElement(exprInfo);
                throw xqe;
            }
            throw new MinetraXQueryErrorException(exprInfo, null, e,
                    "Java module function " + getXQueryName() + "/" + getJavaName() + "/" + arity + " threw an exception");
        }
    }

    @Override
    public String toString() {
        return getXQueryName() + " (" + method.toGenericString() + ")";
    }
}
