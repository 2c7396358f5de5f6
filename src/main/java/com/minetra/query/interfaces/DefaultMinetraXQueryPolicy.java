package com.minetra.query.interfaces;

import java.util.List;

/**
 * Default policy that allows or denies all actions depending on the given flag.
 */
public class DefaultMinetraXQueryPolicy implements MinetraXQueryPolicyIf {

    /**
     * This one flag answers every check. The arguments are never inspected, so any new policy
     * method must also return it to keep the policy all-or-nothing.
     */
    private final boolean allow;

    /**
     * Construct a new policy.
     * 
     * @param allow Always allow or deny
     */
    public DefaultMinetraXQueryPolicy(boolean allow) {
        this.allow = allow;
    }

    @Override
    public boolean allowUpdates() {
        return allow;
    }

    @Override
    public boolean allowUrlParse(String url) {
        return allow;
    }

    @Override
    public boolean allowMinetraJava(String className) {
        return allow;
    }

    @Override
    public boolean allowModuleImport(String namespace, List<String> locations) {
        return allow;
    }

    @Override
    public boolean allowSchemaImport(String namespace, String location) {
        return allow;
    }

    @Override
    public boolean allowEnvironmentVariable(String name) {
        return allow;
    }

}
