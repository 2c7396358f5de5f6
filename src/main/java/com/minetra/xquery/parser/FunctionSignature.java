/*
 * Identifies a function by its qualified name and its argument count, and equality and hashing
 * both use both fields, so instances work as map or set keys.
 */
package com.minetra.xquery.parser;

import javax.xml.namespace.QName;

public final class FunctionSignature {

    private final QName name;

    private final int argCount;

    public FunctionSignature(QName name, int argCount) {
        this.name = name;
        this.argCount = argCount;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // For example, arity 2 gives 31 + 2 = 33, then 33 * 31 = 1023 plus the name's hash; name
        // must not be null here or in equals.
        int result = prime + argCount;
        result = prime * result + name.hashCode();
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FunctionSignature other = (FunctionSignature) obj;
        return argCount == other.argCount && name.equals(other.name);
    }
    
    @Override
    public String toString() {
        // QName prints as {namespace}local when a namespace is set, so a two-argument function
        // reads like {ns}f/2.
        return name.toString() + "/" + argCount;
    }

    public QName getQName() {
        return name;
    }

    public int getArgCount() {
        return argCount;
    }
}
