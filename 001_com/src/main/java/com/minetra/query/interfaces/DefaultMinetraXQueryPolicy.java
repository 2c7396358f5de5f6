/*
 * Answers every permission question of the XQuery security policy with the one boolean fixed at
 * construction, ignoring all arguments, so an instance either permits updates, URL parsing, Java
 * class access, module imports and schema imports together, or refuses all of them.
 */
package com.minetra.query.interfaces;

import java.util.List;

/**
 * Default XQuery security policy.
 *
 * 
 * @see MinetraPreparedQueryIf
 * @see MinetraXQueryCompilerIf
 * @see MinetraXQueryQueryIf
 */
public class DefaultMinetraXQueryPolicy implements MinetraXQueryPolicyIf {
    private final boolean allow;

    public DefaultMinetraXQueryPolicy(boolean allow) {
        this.allow = allow;
    }

    @Override
    public boolean allowUpdates() {
        return allow;
    }

    @Override
    public boolean allowUrlParse(String uri) {
        return allow;
    }

    @Override
    public boolean allowMinetraJava(String className) {
        return allow;
    }

    @Override
    public boolean allowModuleImport(String namespace, List<String> locationHints) {
        return allow;
    }

    @Override
    public boolean allowSchemaImport(String namespace, String locationHint) {
        return allow;
    }
}
