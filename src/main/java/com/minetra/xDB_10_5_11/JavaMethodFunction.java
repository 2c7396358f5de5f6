/*
 * Exposes a reflected Java method as an XQuery function. The constructor derives a dash-case
 * XQuery name, the parameter types and the return type from the method's generic signature. invoke
 * checks the query's security policy for the declaring class, converts each argument sequence to a
 * Java value, calls the method reflectively and wraps the result back into a result sequence. For
 * non-static methods the first XQuery argument supplies the receiver. Reflection failures become
 * internal errors, and exceptions thrown by the method itself are rethrown as XQuery errors.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A function implemented as a Java method.
 */
public class JavaMethodFunction extends JavaMemberFunction {
    private final Method method;
    private final String className;
    /**
     * Fixed at construction from the method's modifiers; it decides whether argument 0 becomes the
     * receiver or an ordinary parameter.
     */
    private final boolean instanceMethod;

    public JavaMethodFunction(Method method) {
        super(JavaModule.toDashCase(method.getName()), method.getName(),
                methodParamTypes(method, method.getGenericParameterTypes()), JavaModule.JavaParamType.fromType(method.getGenericReturnType()));
        this.method = method;
        this.className = method.getDeclaringClass().getName();
        this.instanceMethod = !Modifier.isStatic(method.getModifiers());
    }

    @Override
    protected ResultSequence invoke(ExprInfo exprInfo, QueryContext2 exprContext, boolean ordered, ResultSequence[] argumentResults) {
        // The policy check runs before any argument conversion, so a denied class fails without
        // touching the arguments.
        if (!exprContext.getSecurityPolicy().allowMinetraJava(className)) {
            throw new MinetraXQuerySecurityException(exprInfo, "Query not allowed to use " + className);
        }
        Object instance = null;
        // for instance methods the first argument is the receiver
        Object[] javaArguments = instanceMethod ? new Object[argCount - 1] : new Object[argCount];
        try {
            if (instanceMethod) {
                // Example: with argCount 3, argumentResults[0] becomes the receiver, and
                // argumentResults[1] and [2] fill javaArguments[0] and [1].
                instance = paramTypes[0].toJavaArgument(argumentResults[0]);
                for (int i = 1; i < argCount; i++) {
                    javaArguments[i - 1] = paramTypes[i].toJavaArgument(argumentResults[i]);
                }
            } else {
                for (int i = 0; i < argCount; i++) {
                    javaArguments[i] = paramTypes[i].toJavaArgument(argumentResults[i]);
                }
            }
            // For static methods instance stays null, which reflection ignores for static calls.
            Object result = method.invoke(instance, javaArguments);
            return JavaModule.wrapJavaValue(exprInfo, exprContext, result);
        } catch (IllegalArgumentException e) {
            throw new MinetraXQueryInternalException(exprInfo, e, "Failed to invoke Java module function " + getXQueryName() + "/" + getJavaName());
        } catch (IllegalAccessException e) {
            throw new MinetraXQueryInternalException(exprInfo, e, "Failed to invoke Java module function" + getXQueryName() + "/" + getJavaName());
        } catch (InvocationTargetException e) {
            // XQuery exceptions raised inside the method keep their own type and gain this call
            // site in their stack trace. Any other exception is wrapped in an error that carries
            // the XQuery name, the Java name and the arity.
            if (e.getTargetException() instanceof MinetraXQueryException) {
                MinetraXQueryException xqe = (MinetraXQueryException) e.getTargetException();
                xqe.addStackTraceElement(exprInfo);
                throw xqe;
            }
            throw new MinetraXQueryErrorException(exprInfo, null, e,
                    "Java module function " + getXQueryName() + "/" + getJavaName() + "/" + argCount + " threw an exception");
        }
    }

    @Override
    public String toString() {
        return getXQueryName() + " (" + method.toGenericString() + ")";
    }
}
