package com.minetra.security;

/**
 * Principal holding the database name that MinetraLoginModule connects to.
 */
public class MinetraDatabasePrincipal extends MinetraPrincipal {

    private static final long serialVersionUID = -6360014204160494137L;

    public MinetraDatabasePrincipal(String name) {
        super(name);
    }

}
