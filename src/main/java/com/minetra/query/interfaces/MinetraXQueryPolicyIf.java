package com.minetra.query.interfaces;

import java.util.List;

/**
 * Interface for policies to be checked during execution of the query.
 */
public interface MinetraXQueryPolicyIf {

    /**
     * Allow updates to be executed
     *
     * @return true will allow the update to be executed.
     */
    public boolean allowUpdates();

    /**
     * Allow a URI to be parsed.
     *
     * @param uri to be parsed.
     * @return true if the the uri is allowed.
     */
    public boolean allowUrlParse(String uri);

    /**
     * Allow a Java External function call.
     *
     * @param className the Java class name
     * @return true if the the external function is allowed.
     */
    public boolean allowMinetraJava(String className);

    /**
     * Allow an import of the module with the given namespace.
     *
     * @param namespace the module namespace.
     * @param locations possible locations of the module.
     *
     * @return true if the import is allowed.
     */
    public boolean allowModuleImport(String namespace, List<String> locations);

    /**
     * Allow an import of the schema with the given namespace and location hint.
     *
     * @param namespace the schema namespace.
     * @param locationhint the location hint URI.
     *
     * @return true if the the import is allowed.
     */
    public boolean allowSchemaImport(String namespace, String locationhint);

    /**
     * Allow the environment variable name to be accessed.
     *
     * @param name the name to access.
     *
     * @return true if access is allowed.
     */
    public boolean allowEnvironmentVariable(String name);

}
