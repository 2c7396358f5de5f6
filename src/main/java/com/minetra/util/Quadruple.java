/*
 * Bundles four values into one holder whose equality, hash and text form are built from all four
 * in order. A null is allowed in any position, and two quadruples match only position by position.
 */
package com.minetra.util;

import com.google.common.base.Objects;

/**
 * Four values held together; equal when all four values are equal.
 */
public final class Quadruple<A, B, C, D> {
    public final A first;
    public final B second;
    public final C third;
    public final D fourth;

    public Quadruple(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Quadruple))
            return false;
        Quadruple<?, ?, ?, ?> t = (Quadruple<?, ?, ?, ?>) o;
        return Objects.equal(first, t.first) && Objects.equal(second, t.second) && Objects.equal(third, t.third)
                && Objects.equal(fourth, t.fourth);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; if a held object changes its own hash while the quadruple is a
        // map key, lookups for it will miss.
        return Objects.hashCode(first, second, third, fourth);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ", " + fourth + ")";
    }
}
