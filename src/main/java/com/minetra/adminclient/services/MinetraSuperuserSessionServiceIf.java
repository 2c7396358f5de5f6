package com.minetra.adminclient.services;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Interface of a service that provides access to a superuser session.
 */
public interface MinetraSuperuserSessionServiceIf extends MinetraServiceIf {

    /**
     * Authenticates a superuser and returns a session.
     * 
     * @return session
     */
    public MinetraSessionIf getSuperUserSession();

    /**
     * Disables the remember password option.
     */
    public void reset();
}
