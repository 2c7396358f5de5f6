/*
 * Exposes one Java constructor as an XQuery function named "new". The superclass gets the
 * constructor's parameters with no receiver slot and the declaring class as its result type.
 * invoke checks the security policy, converts each argument sequence with its JavaParamType, calls
 * the constructor reflectively and wraps the new object as a result sequence. Reflection and
 * argument failures become internal errors, while abstract targets and exceptions thrown inside
 * the constructor become query errors.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xDB_10_5_11.JavaModule.JavaParamType;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class JavaConstructorFunction extends JavaMemberFunction {
	private final Constructor<?> constructor;
	private final String className;
	
	JavaConstructorFunction(Constructor<?> ctor) {		
		super(
				"new",
				ctor.getName(),
				constructorParamTypes(ctor, ctor.getGenericParameterTypes()),
				JavaParamType.fromType(ctor.getDeclaringClass()));
		constructor = ctor;
		className = constructor.getDeclaringClass().getName();
	}
	
	@Override
	protected ResultSequence invoke(
		ExprInfo info,
		QueryContext2 context,
		boolean ordered,
		ResultSequence[] args
	) {
		// The policy check comes before any argument conversion, so a refused class never has its
		// argument sequences read.
		if ( !context.getSecurityPolicy().allowMinetraJava(className) ){
			throw new MinetraXQuerySecurityException(info, "Query not allowed to instantiate "+className);
		}
		try {
			// argCount equals the constructor's parameter count, because constructorParamTypes
			// adds no receiver slot.
			Object[] jargs = new Object[argCount];
			for (int i=0; i<argCount; i++) {
				jargs[i] = paramTypes[i].toJavaArgument(args[i]);
			}
			Object object = constructor.newInstance(jargs);
			return JavaModule.wrapJavaValue(info, context, object);
		} catch (IllegalArgumentException e) {
			throw new MinetraXQueryInternalException(info, e, "Failed to invoke Java constructor " + getXQueryName() + "/" + getJavaName());
		} catch (InstantiationException e) {
			throw new MinetraXQueryErrorException(info, null, e, "Cannot invoke Java constructor of an interface or abstract class" + getXQueryName() + "/" + getJavaName());
		} catch (IllegalAccessException e) {
			throw new MinetraXQueryInternalException(info, e, "Failed to invoke Java constructor " + getXQueryName() + "/" + getJavaName());
		} catch (InvocationTargetException e) {
			// The exception passed on is the one the constructor threw, not the reflective wrapper
			// around it.
			throw new MinetraXQueryErrorException(info, null, e.getTargetException(), "Java constructor " + getXQueryName() + "/" + getJavaName() + " threw an exception: " + e.getMessage());
		}
	}
	
	
	@Override
	public String toString() {
		return getXQueryName() + " (" + constructor.toGenericString() + ")";
	}

}
