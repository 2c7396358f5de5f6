/*
 * Exposes a public Java constructor as an XQuery function named "new", also registered under the
 * declaring class's name. A call checks the security policy, converts each XQuery argument through
 * its JavaTypeComprehension and creates the instance by reflection, then wraps the new object as
 * an XQuery result. Reflection failures become internal errors, while an exception thrown inside
 * the constructor is unwrapped and reported as a query error.
 */
package com.minetra.xquery.java;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.java.JavaModule.JavaTypeComprehension;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class invokes Java constructors. Constructors cannot be "updating".
 * Likewise, constructors are inherently "non-deterministic". The constructor
 * being non-static, the only valid return for the constructor is the created
 * object.
 */
public class JavaXQueryConstructor extends JavaXQueryFunction {

	private final Constructor<?> constructor;
	private final String className;

	JavaXQueryConstructor(final Constructor<?> c) {
		// The signature is built as static, so no receiver argument comes before the constructor's
		// own parameters; a two-parameter constructor gives argc 2. The declared result type is
		// the declaring class itself.
		super("new", c.getName(), getSignature(c, c.getGenericParameterTypes()), JavaTypeComprehension.fromType(c.getDeclaringClass()));
		this.constructor = c;
		this.className = constructor.getDeclaringClass().getName();
	}

	protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, final boolean ordered, final XQueryResult[] args) {
		// The policy check runs before any argument is consumed or any object is created, so a
		// denied class causes no constructor side effects.
		if (!context.getSecurityPolicy().allowMinetraJava(this.className)) {
			throw new MinetraXQuerySecurityException(info, "Query not allowed to instantiate " + this.className);
		}
		try {
			final Object[] jargs = new Object[this.argc];
			for (int i = 0; i < this.argc; i++) {
				// args is read up to this.argc; when the function is chosen through
				// JavaModule.getFunction, checkNargs has already required an exact arity match.
				jargs[i] = this.types[i].convert(args[i]);
			}
			final Object object = this.constructor.newInstance(jargs);
			// createXQResult spreads an Iterator, Iterable, Object array or Enumeration into a
			// sequence of its elements; any other object becomes a one-item sequence.
			return JavaModule.createXQResult(info, context, object);
		} catch (final IllegalArgumentException e) {
			throw new MinetraXQueryInternalException(info, e, "Failed to invoke Java constructor " + this.getXQueryName() + "/" + this.getJavaName());
		} catch (final InstantiationException e) {
			throw new MinetraXQueryErrorException(info, null, e, "Cannot invoke Java constructor of an interface or abstract class" + this.getXQueryName() + "/" + this.getJavaName());
		} catch (final IllegalAccessException e) {
			throw new MinetraXQueryInternalException(info, e, "Failed to invoke Java constructor " + this.getXQueryName() + "/" + this.getJavaName());
		} catch (final InvocationTargetException e) {
			// The target exception, not the reflective wrapper, is passed as the cause, so the
			// query error carries what the constructor itself threw.
			throw new MinetraXQueryErrorException(info, null, e.getTargetException(), "Java constructor " + this.getXQueryName() + "/" + this.getJavaName() + " threw an exception: " + e.getMessage());
		}
	}

	public String toString() {
		return this.getXQueryName() + " (" + this.constructor.toGenericString() + ")";
	}

}
