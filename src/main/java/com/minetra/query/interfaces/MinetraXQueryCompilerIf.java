package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.net.URI;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMConfiguration;

/**
 * Interface for an XQuery compiler.
 */
public interface MinetraXQueryCompilerIf extends MinetraObjectIf {

    /**
     * Version to be used for parsing XML.
     */
    public enum XMLVersion {

        /**
         * Apply XML version 1.0.
         */
        XML10,

        /**
         * Apply XML version 1.1.
         */
        XML11
    }

    /**
     * The revalidation mode for validation processing.
     *
     */
    public enum RevalidationMode {

        /**
         * Skip revalidation.
         */
        REVALIDATE_SKIP,

        /**
         * Lax revalidation.
         */
        REVALIDATE_LAX,

        /**
         * Strict revalidation.
         */
        REVALIDATE_STRICT
    }

    /**
     * Construct a prepared query.
     *
     * @param query the query
     * @return the prepared query
     */
    public MinetraPreparedQueryIf prepareQuery(String query);

    /**
     * Set the context node for the compiled queries.
     *
     * @param contextNode context node of the query
     */
    public void setContext(MinetraNodeIf contextNode);

    /**
     * Set the security policy of the compiled queries.
     *
     * @param policy policy to be set
     */
    public void setSecurityPolicy(MinetraXQueryPolicyIf policy);

    /**
     * Return the XML Version that will be applied during XML parsing.
     *
     * @return the XML Version to be used.
     */
    public XMLVersion getXMLVersion();

    /**
     * Set the XML Version that will be applied during XML parsing.
     *
     * @param xmlVersion XML Version to be used.
     */
    public void setXMLVersion(XMLVersion xmlVersion);

    /**
     * Set a prefix to namespace mapping.
     * 
     * @param prefix prefix to be mapped.
     * @param namespace the namespace to be mapped on the given prefix.
     */
    public void setNamespace(String prefix, String namespace);

    /**
     * Set an external function with the given QName and number of
     * parameters (arity).
     *
     * @param name QName for the function.
     * @param arity number of arguments of this function.
     * @param function function to execute.
     */
    public void setFunction(QName name, int arity, MinetraXQueryExtensionFunctionIf function);

    /**
     * Add an external variable name.
     *
     * @param name variable name
     */
    public void addVariable(QName name);

    /**
     * Add a module import.
     *
     * @param namespaceURI the namespace URI of the import.
     * @param locationHint the location hint for the import.
     * @param locationHints optional additional location hints.
     */
    public void addModuleImport(String namespaceURI, String locationHint, String... locationHints);

    /**
     * Set an option to a specified value.
     *
     * @param name QName of the option.
     * @param value value of the option.
     */
    public void setOption(QName name, String value);

    /**
     * Set a decimal format setting to a specified value.
     *
     * @param name QName of the decimal format.
     * @param property the property to set.
     * @param value Value of the property.
     */
    public void setDecimalFormatSetting(QName name, String property, String value);

    /**
     * Return the default collation.
     *
     * @return The default collation.
     */
    public String getDefaultCollation();

    /**
     * Set the default collation.
     *
     * @param defaultCollation The default collation.
     */
    public void setDefaultCollation(String defaultCollation);

    /**
     * Return whether the construction mode is set to preserve or not.
     *
     * @return true if the construction mode is preserve, false for strip
     */
    public boolean isConstructionModePreserve();

    /**
     * Set the construction mode to preserve or strip.
     *
     * @param preserve true if construction mode must be preserve, false for
     * strip.
     */
    public void setConstructionModePreserve(boolean preserve);

    /**
     * Return the flag that indicates the ordering mode.
     *
     * @return true if the ordering mode is <code>ordered</code>,
     * <code>false</code> otherwise.
     */
    public boolean isOrdered();

    /**
     * Set the ordering mode.
     *
     * @param ordered
     */
    public void setOrdered(boolean ordered);

    /**
     * Return the flag that indicates how empty order values appear in the
     * order.
     *
     * @return true if empty least, false if empty greatest.
     */
    public boolean isEmptyOrdersLeast();

    /**
     * Set the empty order least policy.
     *
     * @param emptyOrdersLeast
     */
    public void setEmptyOrdersLeast(boolean emptyOrdersLeast);

    /**
     * Return the boundary-space policy.
     *
     * @return true if the policy is strip.
     */
    public boolean isBoundarySpacePolicyStrip();

    /**
     * Set the boundary-space policy.
     *
     * @param spaceStrip
     */
    public void setBoundarySpacePolicyStrip(boolean spaceStrip);

    /**
     * Get the base URI.
     *
     * @return base URI
     */
    public String getBaseURI();

    /**
     * Set the base URI.
     *
     * @param baseUri
     */
    public void setBaseURI(String baseUri);

    /**
     * Set the revalidation mode.
     *
     * @param revalidationMode The revalidation mode
     */
    public void setRevalidationMode(RevalidationMode revalidationMode);

    /**
     * Get the revalidation mode
     *
     * @return revalidation mode
     */
    public RevalidationMode getRevalidationMode();

    /**
     * Explicitly add an import location URI.
     *
     * @param location
     */
    public void addImportLocation(URI location);

    /**
     * Set a resolver for modules and documents.
     *
     * @param resolver
     */
    public void setResolver(XQueryResolverIf resolver);

    /**
     * Return the parse configuration of the compiler.
     *
     * @return configuration object
     */
    public DOMConfiguration getParseConfiguration();

    /**
     * Sets whether update expressions should be strict.
     *
     * @param strictUpdate if true, set the strict update status to strict. if
     * false, set the strict update status to not strict.
     */
    public void setStrictUpdateExpressions(boolean strictUpdate);

    /**
     * Returns whether update expressions are strict.
     *
     * @return true if updates are in strict mode, false if not.
     */
    public boolean isStrictUpdateExpressions();
}
