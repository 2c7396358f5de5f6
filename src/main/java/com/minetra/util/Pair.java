/*
 * Pairs two values so they can be compared, hashed and printed as one key. Equality and hash both
 * go through Guava's Objects helpers, which accept nulls, so either value may be null.
 */
package com.minetra.util;

import com.google.common.base.Objects;

/**
 * Two values held together; equal when both values are equal, so pairs serve as map and set keys.
 */
public final class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair))
            return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        // Type arguments are erased at run time, so any Pair with equal values matches, whatever
        // its declared types.
        return Objects.equal(first, p.first) && Objects.equal(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
