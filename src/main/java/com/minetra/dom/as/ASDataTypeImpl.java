/*
 * Wraps a short data type code. Equality and hash code depend only on that code, so any ASDataType
 * objects with the same code compare equal.
 */
package com.minetra.dom.as;

import org.w3c.dom.as.ASDataType;

public class ASDataTypeImpl implements ASDataType {

	private short dataType;

	public ASDataTypeImpl(short type) {
		dataType = type;
	}

	public short getDataType() {
		return dataType;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ASDataType) {
			return (getDataType() == ((ASDataType) obj).getDataType());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return dataType;
	}

}
