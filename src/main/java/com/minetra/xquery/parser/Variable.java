package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.JavaStaticField;

import javax.xml.namespace.QName;

/**
 * A variable is a dynamic thing, it is shared amongst the AST for
 * local variables and has its own set of attributes. Notice the
 * lack of any equals/hashCode etc. methods, this way we can rely
 * on object-reference to compare-equality. Also these are not
 * immutable, the variable-administration changes as the expression
 * is moved and optimized.
 */
public class Variable
    implements Cloneable {
    
    private final QName name;
    private final boolean unit;
    private final boolean declared;
    /**
     * -1 means unbound. isBound tests for exactly this value.
     */
    private int address = -1;
    private int usecount;
    private final boolean imported;
    /**
     * -1 until setExternalAddress is called.
     */
    private int externalAddress = -1;
    private int depth;
    private JavaStaticField javaModuleVar;
    boolean external;

    Variable(QName name, boolean unit, boolean declared) {
        this(name, unit, declared, false);
    }

    Variable(QName name, boolean unit, boolean declared, boolean imported) {
        this.name = name;
        this.unit = unit;
        this.declared = declared;
        this.imported = imported;
    }

    public final int getAddress() {
        return address;
    }

    boolean isUnit() {
        return unit;
    }

    void setAddress(int address) {
        this.address = address;
    }

    int getUseCount() {
        return usecount;
    }

    void setUseCount(int usecount) {
        this.usecount = usecount;
    }

    /**
     * Returns the count before the increment. For example, a count of 2 returns 2 and leaves 3.
     */
    int incrementUseCount() {
        return usecount++;
    }

    /**
     * Returns the count before the decrement. Nothing stops the count from going below zero.
     */
    int decrementUseCount() {
        return usecount--;
    }

    void setExternalAddress(int externalAddress) {
        this.externalAddress = externalAddress;
    }

    boolean isDeclared() {
        return declared;
    }

    boolean isImported() {
        return imported;
    }

    int getExternalAddress() {
        return externalAddress;
    }

    int getDepth() {
        return depth;
    }

    void setDepth(int depth) {
        this.depth = depth;
    }

    JavaStaticField getJavaModuleVar() {
        return javaModuleVar;
    }

    void setJavaModuleVar(JavaStaticField javaModuleVar) {
        this.javaModuleVar = javaModuleVar;
    }

    @Override
    public String toString() {
        return name + "@" + address;
    }

    public QName getName() {
        return name;
    }

    public boolean isExternal() {
        return external;
    }

    public final boolean isBound() {
        return address != -1;
    }

    @Override
    public Variable clone() {
        try {
            return (Variable) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new MinetraXQueryInternalException("Clone not supported for Variable");
        }
    }
}
