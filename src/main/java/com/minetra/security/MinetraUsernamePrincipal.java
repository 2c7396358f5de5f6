package com.minetra.security;

/**
 * Principal naming the authenticated user. MinetraNameHandler requires exactly one of these.
 */
public class MinetraUsernamePrincipal extends MinetraPrincipal {

    private static final long serialVersionUID = 6180997269144489344L;

    public MinetraUsernamePrincipal(String name) {
        super(name);
    }

}
