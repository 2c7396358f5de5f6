/*
 * Base for Java members exposed as XQuery functions. It holds each parameter's
 * JavaTypeComprehension and derives from them the SequenceType signature that JavaModule uses for
 * overload matching. It also stores the XQuery and Java names under which the function is
 * registered. getSignature builds the parameter list from reflected types and adds a receiver
 * parameter for instance methods; subclasses perform the actual invocation.
 */
package com.minetra.xquery.java;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.functions.TypeCheckedFunction;
import com.minetra.xquery.java.JavaModule.JavaTypeComprehension;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public abstract class JavaXQueryFunction extends TypeCheckedFunction {

	protected final JavaTypeComprehension[] types;
	protected final int argc;
	private final SequenceType[] signature;
	private final SequenceType returnType;

	private final String xqname;
	private final String javaName;

	protected JavaXQueryFunction(final String xqname, final String javaName, final JavaTypeComprehension[] types, final JavaTypeComprehension returnType) {
		this.xqname = xqname;
		this.javaName = javaName;
		this.types = types;
		this.signature = new SequenceType[types.length];
		for (int i = 0; i < this.signature.length; i++) {
			this.signature[i] = types[i].getSequenceType();
		}
		this.returnType = returnType.getSequenceType();
		// argc always equals the signature length, which includes the receiver slot for instance
		// methods.
		this.argc = this.signature.length;
	}

	protected static JavaTypeComprehension[] getSignature(final Constructor<?> c, final Type[] params) {
		return getSignature(c, params, true);
	}

	protected static JavaTypeComprehension[] getSignature(final Method m, final Type[] params) {
		return getSignature(m, params, Modifier.isStatic(m.getModifiers()));
	}

	protected static JavaTypeComprehension[] getSignature(final Member method, final Type[] params, final boolean isStatic) {
		int argc = params.length;
		int i;
		final JavaTypeComprehension[] signature;
		// For an instance method, the receiver becomes argument 0, typed by the declaring class.
		// For example, a non-static m(String) gives argc 2: the object first, then the string.
		// Constructors take the static path.
		if (!isStatic) {
			argc++;
			i = 1;
			signature = new JavaTypeComprehension[argc];
			signature[0] = JavaTypeComprehension.fromType(method.getDeclaringClass());
		} else {
			i = 0;
			signature = new JavaTypeComprehension[argc];
		}
		for (final Type t : params) {
			signature[i] = JavaTypeComprehension.fromType(t);
			i++;
		}
		return signature;
	}

	/**
	 * Java functions are never 'updating'.
	 */
	public boolean isUpdating() {
		return false;
	}

	/**
	 * Java functions are always treated as non-deterministic.
	 */
	public boolean isNonDeterministic() {
		return true;
	}

	/**
	 * Only an exact count matches; there are no optional or variadic parameters, which is why
	 * getTypes can ignore fArgc.
	 */
	public boolean checkNargs(final int fArgc) {
		return fArgc == this.argc;
	}

	public SequenceType[] getTypes(final int fArgc) {
		// Returns the internal array itself rather than a copy, so callers must not modify it.
		return this.signature;
	}

	public String getJavaName() {
		return this.javaName;
	}

	public String getXQueryName() {
		return this.xqname;
	}

	public SequenceType getResultType() {
		return this.returnType;
	}
}
