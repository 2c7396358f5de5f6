/*
 * Exposes a single getter that returns a name as a string.
 */
package com.minetra.core.index;

public interface IndexWithName {

    public String getName();
}
