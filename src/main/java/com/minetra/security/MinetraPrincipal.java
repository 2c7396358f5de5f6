/*
 * Holds one immutable name and bases equality, hash code and text form on that name and on the
 * concrete class.
 */
package com.minetra.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Base of the principals that the login module puts into a subject (user name, group names,
 * database). Two principals are equal when they are of the same class and carry the same name.
 */
public abstract class MinetraPrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    protected MinetraPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Uses getClass rather than instanceof, so two different subclasses with the same name,
        // such as a user and a group both called dba, stay unequal.
        if (o == null || o.getClass() != getClass())
            return false;
        String other = ((MinetraPrincipal) o).name;
        // Two null names count as equal.
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null name, which matches equals.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // A subclass Foo with the name dba prints Foo[dba].
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
