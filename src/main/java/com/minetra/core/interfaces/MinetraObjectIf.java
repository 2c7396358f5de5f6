package com.minetra.core.interfaces;

/**
 * Common supertype of the objects of the public API.
 */
public interface MinetraObjectIf {

    /**
     * Returns the session this object was obtained in.
     */
    public MinetraSessionIf getSession();
}
