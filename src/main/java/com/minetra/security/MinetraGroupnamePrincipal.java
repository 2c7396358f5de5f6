/*
 * Principal for one group name, added by MinetraLoginModule and read back by MinetraNameHandler.
 */
package com.minetra.security;

public class MinetraGroupnamePrincipal extends MinetraPrincipal {

    private static final long serialVersionUID = -1349850673905862414L;

    public MinetraGroupnamePrincipal(String name) {
        super(name);
    }

}
