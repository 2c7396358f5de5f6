package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_3_0.FieldDescriptor;

import javax.xml.namespace.QName;

/**
 * Keeps track of the address (offset in the stackframe)
 * of this variable in the stack frame.
 */
public class Variable implements Cloneable {
	Variable(QName name, boolean unit, boolean declared, boolean imported) {
    	this.name = name;
    	this.unit = unit;
    	this.imported = imported;
    	this.declared = declared;
    }
	
    Variable(QName name, boolean unit, boolean declared) {
    	this (name, unit, declared, false);
    }

	/**
	 * Address of this variable in the stack frame, or -1 if unbound.
	 */
	public final int getAddress() {
		return address;
	}
	
	/**
	 * To remember whether this is a unit variable
	 */
	boolean isUnit() {
		return unit;
	}

	void setAddress(int address) {
		this.address = address;
	}

	int getUseCount() {
        return useCount;
    }
	
    void setUseCount(int usecount) {
        this.useCount = usecount;
    }

    /**
     * Returns the count before the increment, so the first call returns 0.
     */
    int incrementUseCount() {
        return useCount++;
    }
    
    /**
     * Returns the count before the decrement.
     */
    int decrementUseCount() {
        return useCount--;
    }
	
    void setExternalAddress(int externalAddress) {
		this.externalAddress = externalAddress;
	}

	/**
	 * Tells if this variable was declared.
	 */
	boolean isDeclared() {
		return declared;
	}

	
	/**
	 * Tells if this variable is defined in an imported module.
	 */
	boolean isImported() {
		return imported;
	}

	/**
	 * The address in the stackframe where the external
	 * variable's value should be assigned.
	 */
	int getExternalAddress() {
		return externalAddress;
	}
	
	int getDepth() {
		return depth;
	}
	
	void setDepth(int depth) {
		this.depth = depth;
	}
	
	FieldDescriptor getJavaModuleVar() {
		return javaModuleVar;
	}

	void setJavaModuleVar(FieldDescriptor javaModuleVar) {
		this.javaModuleVar = javaModuleVar;
	}
	
	@Override
	public String toString() {
		return name + "@" + address;
	}

	public QName getName() {
		return name;
	}
	
	/** Keep track of whether this variables is external.  */    
	public boolean isExternal() {
		return external;
	}

	/** Tells wether this variable has been bound to an address.  */    
	public final boolean isBound() {
		return address != -1;
	}

	/**
	 * Get a shallow copy of this variable.
	 */
	@Override
	public Variable clone() {
		try {
			return (Variable)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new MinetraXQueryInternalException("Clone not supported for Variable");
		}
	}

	private final QName name;
	/**
	 * -1 means unbound; isBound tests this value.
	 */
	private int address = -1;
	private int useCount;
	private final boolean unit;
	private final boolean declared;
	private final boolean imported;
	/**
	 * -1 until setExternalAddress is called.
	 */
	private int externalAddress = -1;
	private int depth;
	private FieldDescriptor javaModuleVar;
	
	/** Keep track of whether this variables is external.  */    
	boolean external;
}
