/*
 * Wraps one reflected Java method as an XQuery-callable function. The constructor derives the
 * XQuery name, parameter signature and return type from the method's generic types and hands them
 * to JavaXQueryFunction. Each call first checks the context's security policy against the
 * declaring class. It then converts every XQuery argument with the matching converter in types,
 * invokes the method reflectively and turns the returned object into an XQueryResult. Reflection
 * failures become internal errors, while exceptions thrown by the method itself are rethrown or
 * wrapped with the call location.
 */
package com.minetra.xquery.java;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JavaXQueryMethod extends JavaXQueryFunction {

    private final Method method;
    private final String className;
    /**
     * True for non-static methods; the first XQuery argument then supplies the receiver and is
     * kept out of the Java argument array.
     */
    private final boolean needInstance;

    public JavaXQueryMethod(Method m) {
        super(JavaModule.javaToXQueryName(m.getName()), m.getName(),
                JavaXQueryFunction.getSignature(m, m.getGenericParameterTypes()),
                JavaModule.JavaTypeComprehension.fromType(m.getGenericReturnType()));
        this.method = m;
        className = m.getDeclaringClass().getName(); 
        needInstance = !Modifier.isStatic(m.getModifiers());
    }

    @Override
    protected XQueryResult callTyped(ExprInfo location, XQueryContext _context, boolean outsideAfterBind, XQueryResult[] _children) {
        // The check uses the declaring class name captured at construction and runs on every call,
        // before any argument is converted.
        if (!_context.getSecurityPolicy().allowMinetraJava(className)) {
            throw new MinetraXQuerySecurityException(location, "Query not allowed to use " + className);
        }

        // Convert child arguments                        
        Object instance = null;
        Object[] jargs;
        // argc counts the receiver for instance methods: a method with two parameters has argc 3,
        // children[0] becomes instance and children[1] and children[2] fill jargs[0] and jargs[1].
        if (needInstance) { 
            jargs = new Object[argc - 1];
        } else {
            jargs = new Object[argc];
        } 
        try {
            if (needInstance) {                
                instance = types[0].convert(_children[0]);
                for (int i = 1; i < argc; i++) {                        
                    jargs[i - 1] = types[i].convert(_children[i]);
                }
            } else {
                for (int i = 0; i < argc; i++) {
                    jargs[i] = types[i].convert(_children[i]);
                }
            }
        
            // Invoke method
            Object obj = method.invoke(instance, jargs);
            return JavaModule.createXQResult(location, _context, obj); 
        } catch (IllegalArgumentException e) {
            throw new MinetraXQueryInternalException(location, e, "Failed to invoke Java module function " + getXQueryName() + "/" + getJavaName());
        } catch (IllegalAccessException e) {
            throw new MinetraXQueryInternalException(location, e, "Failed to invoke Java module function " + getXQueryName() + "/" + getJavaName());
        } catch (InvocationTargetException e) {
            // Errors the method raised as MinetraXQueryException keep their identity; only this
            // call's location is appended to their stack before rethrowing.
            if (e.getTargetException() instanceof MinetraXQueryException) {
                MinetraXQueryException xqe = (MinetraXQueryException)e.getTargetException();
                xqe.addStackTraceElement(location);
                throw xqe;
            }
            // Any other exception is wrapped with the XQuery name, Java name and arity in the
            // message, keeping the InvocationTargetException as the cause.
            throw new MinetraXQueryErrorException(location, null, e, "Java module function " + getXQueryName() + "/" + getJavaName() + "/" + argc + " threw an exception");
        }            
    }

    @Override
    public String toString() {
        return getXQueryName() + " (" + method.toGenericString()+ ")";
    }
}
