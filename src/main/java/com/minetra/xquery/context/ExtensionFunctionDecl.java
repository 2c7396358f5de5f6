/*
 * Records an extension function's declared name, parameter types, return type and source position.
 * The implementing function object is attached afterwards through setExtensionFunction and stays
 * null until then. getLine reads the line number from the stack trace element given at
 * construction.
 */
package com.minetra.xquery.context;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.util.QNames;
import com.minetra.xquery.SequenceType;

public class ExtensionFunctionDecl {
	private MinetraXQueryExtensionFunctionIf extensionFunction;
	private final SequenceType[] signature;
	private final SequenceType returnType;
	private final QNames functionName;
	private final XQueryStackTraceElement info;

	public ExtensionFunctionDecl(XQueryStackTraceElement info, QNames functionName, SequenceType[] signature,
            SequenceType returnType) {
		this.info = info;
		this.functionName = functionName;
		this.signature = signature;
		this.returnType = returnType;
	}

	public QNames getFunctionName() {
        return functionName;
    }

	public MinetraXQueryExtensionFunctionIf getExtensionFunction() {
		return extensionFunction;
	}
	/**
	 * This is the only mutable field, and a later call replaces any earlier implementation.
	 */
	public void setExtensionFunction(MinetraXQueryExtensionFunctionIf func) {
		this.extensionFunction = func;
	}
	public SequenceType getReturnType() {
		return returnType;
	}
	public SequenceType[] getSignature() {
		return signature;
	}
	public int getLine() {
		return info.getLineNumber();
	}
}
