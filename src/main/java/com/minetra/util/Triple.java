/*
 * Bundles three values into one holder whose equals and hashCode take the values in order with
 * null allowed, so (a, b, c) and (b, a, c) differ.
 */
package com.minetra.util;

import com.google.common.base.Objects;

/**
 * Three values held together; equal when all three values are equal.
 */
public final class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triple))
            return false;
        Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
        return Objects.equal(first, t.first) && Objects.equal(second, t.second) && Objects.equal(third, t.third);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second, third);
    }

    @Override
    public String toString() {
        // Values print through string concatenation, so a null shows as null, for example (x,
        // null, 3).
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
