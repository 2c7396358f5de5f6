/*
 * Identifies a function by qualified name plus arity, so the same name with different argument
 * counts gives distinct keys; equals and hashCode both use the two fields.
 */
package com.minetra.xquery.parser;

import javax.xml.namespace.QName;

public final class FunctionKey {

	private final QName name;
	private final int arity;
	
	public FunctionKey(QName name, int arity) {
		this.name = name;
		this.arity = arity;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + arity;
		result = prime * result + name.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FunctionKey other = (FunctionKey) obj;
		if (arity != other.arity) {
			return false;
		}
		if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}
	
	/**
	 * For a name f in no namespace and arity 2 this gives f/2.
	 */
	public String toString() {
		return name.toString() + "/" + arity;
	}

	public QName getQName() {
		return name;
	}
	
	public int getArity() {
		return arity;
	}
	
}
