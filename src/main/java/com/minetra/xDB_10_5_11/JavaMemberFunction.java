/*
 * Base for Java members that XQuery can call. Subclasses pass the XQuery and Java names, one
 * JavaParamType per XQuery argument, and a return type, and the constructor derives the
 * fixed-arity signature and result type from them. The static helpers build that parameter list
 * from reflection and put the declaring class first for instance methods, so the receiver arrives
 * as the first argument. These functions report only their own arity as accepted, are never
 * updating and are always flagged side-effecting.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xDB_10_5_11.JavaModule.JavaParamType;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public abstract class JavaMemberFunction extends ArgumentCheckedFunction {
	protected final JavaParamType[] paramTypes;
	protected final int argCount;

	private final SequenceType[] signature;
	private final SequenceType returnSequenceType;
	private final String xqName;
	private final String javaName;	
	
	protected JavaMemberFunction(String xqname, String javaName, JavaParamType[] types, JavaParamType returnType) {
		this.xqName = xqname;
		this.javaName = javaName;
		this.paramTypes = types;
		// signature[i] and paramTypes[i] describe the same argument, and JavaModule.matchDistance
		// reads both with one index.
		signature = new SequenceType[types.length];
		for (int i=0; i<signature.length; i++) {
			signature[i] = types[i].getSequenceType();
		}
		returnSequenceType = returnType.getSequenceType();
		argCount = signature.length;
	}
	
	protected static JavaParamType[] constructorParamTypes(Constructor<?> ctor, Type[] params) {
		return buildParamTypes(ctor, params, true);
	}
	
	protected static JavaParamType[] methodParamTypes(Method m, Type[] params) {
		return buildParamTypes(m, params, Modifier.isStatic(m.getModifiers()));
	}

	/**
	 * Instance members get the declaring class as an extra first parameter.
	 */
	protected static JavaParamType[] buildParamTypes(
		Member method,
		Type[] params,
		boolean isStatic
	) {
		int argc = params.length;
		int i;
		JavaParamType[] signature;
		// For example, an instance method String foo(int) on class C yields [C, int] with argc 2,
		// while a static one yields just [int].
		if (!isStatic) {
			argc++;
			i = 1;
			signature = new JavaParamType[argc];
			signature[0] = JavaParamType.fromType(method.getDeclaringClass());
		} else {
			i = 0;
			signature = new JavaParamType[argc];
		}
				
		for (Type t : params) {
			signature[i] = JavaParamType.fromType(t);
			i++;
		}
		return signature;		
	}


	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == argCount;
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		// The requested arity is ignored, which holds only because acceptsArgCount admits argCount
		// alone.
		return signature;
	}

	public String getJavaName() {
		return javaName;
	}	
	
	public String getXQueryName() {
		return xqName;
	}

	@Override
	public SequenceType getResultType() {
		return returnSequenceType;
	}

	@Override
	public boolean isUpdating() {
		return false;
	}

	@Override
	public boolean isSideEffecting() {
		return true;
	}

	
}
