package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * The XQuery compiler.
 *
 */
public interface MinetraXQueryCompilerIf extends MinetraObjectIf {
    /**
     * The allowed versions of XML that an XQuery against can be executed.
     *
     * @see #getXMLVersion()
     * @see #setXMLVersion(com.minetra.query.interfaces.MinetraXQueryCompilerIf.XMLVersion)
     */
    enum XMLVersion {
        /**
         * XML Version 1.0
         */
        XML10,
        /**
         * XML Version 1.1.
         */
        XML11
    }

    /**
     * The allowed revalidation modes, which set the behaviour of the 'validate' expression.
     *
     * @see #getRevalidationMode()
     * @see #setRevalidationMode(com.minetra.query.interfaces.MinetraXQueryCompilerIf.RevalidationMode) 
     */
    enum RevalidationMode {
        /** Perform no validation */
        REVALIDATE_SKIP,
        /** Perform validation, allow deviations from the schema */
        REVALIDATE_LAX,
        /** Perform validation, results must be fully compliant with schema  */
        REVALIDATE_STRICT,

    }

    /**
     * Compiles the given query into a <code>MinetraPreparedQueryIf</code> and returns that object. If the query string
     * is invalid, a <code>com.minetra.error.xquery.SyntaxException</code> will be thrown.
     *
     * @param query the query to compile.
     * @return the <code>MinetraPreparedQueryIf</code> object representing the are resulting query's compiled state.
     * @see com.minetra.error.xquery.SyntaxException
     * @see MinetraPreparedQueryIf
     */
    MinetraPreparedQueryIf prepareQuery(String query);


    /**
     * Sets the compile-time context for the queries compiled by this compiler
     *
     * @param node the context node.  If it is a document node,
     *             the children[0] is used as the context item.
     *             If it is an element node,
     *             it is used as the context item.
     *             Otherwise, null is used.
     *
     * @see #prepareQuery(String)
     */
    void setContext(MinetraNodeIf node);

    /**
     * Sets the security policy for the queries compiled by this compiler. If the policy is not set, the security manager may be
     * asked if a certain action is allowed.
     *
     * @param policy the security policy to use.
     */
    void setSecurityPolicy(MinetraXQueryPolicyIf policy);

    /**
     * Gets the current XML version. This by default is <code>XMLVersion.XML10</code>.
     *
     * @return the current XML version, which defaults to <code>XMLVersion.XML10</code>.
     */
    XMLVersion getXMLVersion();

    /**
     * Sets the current XML version.
     *
     * @param xmlVersion the XML version to use.
     */
    void setXMLVersion(XMLVersion xmlVersion);

    /**
     * Sets the namespace prefix and URI. These values will be used as the compile-time context.
     * This method is cumulative -- the value of the {@link #prepareQuery(String)} method is a
     * union of the values specified by this method, ther {@link #setContext(MinetraNodeIf)} method,
     * which take precedence if they overlap with the values set here.
     *
     * @param prefix the namespace prefix
     * @param uri    the namespace URI; may not be <code>null</code>.
     */
    void setNamespace(String prefix, String uri);


    /**
     * Sets the function for the given arity the function name. For this function to be accessible
     * via it's name in the XQuery.
     * This method is cumulative -- the value of the {@link #prepareQuery(String)} method is a
     * union of the values specified by this method, ther {@link #setContext(MinetraNodeIf)} method,
     * which take precedence if they overlap with the values set here.
     *
     * @param name  the namespace name qualifier of this function, this value may be <code>null</code>.
     * @param arity the arity with which to invoke this function. if the arity is negative, any number of arguments
     *              may be passed to this function
     * @param fp    the <code>MinetraXQueryExtensionFunctionIf</code> object which will be called whenever the specified
     *              function is invoked with the given arity.
     * @throws IllegalArgumentException if <code>qname</code> is an existing global function name or if
     *                                  a local function with the same <code>qname</code> and
     *                                  <code>arity</code> is defined in the query
     */
    void setFunction(QName name, int arity, MinetraXQueryExtensionFunctionIf fp);



    /**
     * Declare an external variable.
     *
     * @param qname the <code>QName</code> of the external variable.
     * @see MinetraPreparedQueryIf
     */
    void addVariable(QName qname);


    /**
     * Adds a module import location. XQuery defines the following behaviour: "<code>processors
     * must support a method of direct access by means of a URI literal</code>".
     * This method is cumulative -- the value of the {@link #prepareQuery(String)} method is a
     * union of the values specified by this method, ther {@link #setContext(MinetraNodeIf)} method,
     * which take precedence if they overlap with the values set here.
     *
     * @param namespace         must not be <code>null</code>
     * @param location          must not be <code>null</code>
     * @param additionalLocations values can be null

     * @throws com.minetra.error.xquery.StaticError if a module is imported that has the same
     *                                            namespace as uri and prefix equal to the prefix of the importing module.
     */
    void addModuleImport(String namespace, String location, String... additionalLocations);

    /**
     * Add an option.
     *
     * @param qName the option <code>QName</code>
     * @param value the option value
     */
    void setOption(QName qName, String value);

    /**
     * Returns the default collation. See the XQuery spec for more information.
     *
     * @return the default collation
     */
    String getDefaultCollation();

    /**
     * Sets the default collation. See the XQuery spec for more information. This method is cumulative --
     * the value of the {@link #prepareQuery(String)} method is a union of the values specified by this
     * method, ther {@link #setContext(MinetraNodeIf)} method, which take precedence if they overlap with
     * the values set here.
     *
     * @param defaultCollation the value for the default collation.
     */
    void setDefaultCollation(String defaultCollation);

    /**
     * Returns <code>true</code> if this XQuery's context has been set to preserve the construction
     * mode.
     *
     * @return <code>true</code> if precreserve is set for this context
     */
    boolean isConstructionModePreserve();

    /**
     * Set this XQuery's compile-time context to preserve to the construction mode.
     *
     * @param value <code>true</code> if precreserve should be set, <code>false</code> otherwise
     */
    void setConstructionModePreserve(boolean value);

    /**
     * Returns <code>true</code> if the current compile-time context states order result are ordered, and <code>false</code>
     * otherwise.
     *
     * @return The value of the current compile-time context ordered state.
     * @see <a href="http://www.w3.org/TR/xquery/#id-ordered-and-unordered-expr">ordered/unordered expressions</a>
     */
    boolean isOrdered();

    /**
     * Sets the compile-time context ordered state. See the XQuery spec.
     *
     * @param value the new value of the compile-time context ordered state
     */
    void setOrdered(boolean value);


    /**
     * Return <code>true</code> if the "empty-order is least" option is set.
     *
     * @return The value of this option
     * @see <a href="http://www.w3.org/TR/xquery/#id-orderby-return">empty order specifier</a>
     */
    boolean isEmptyOrdersLeast();

    /**
     * Sets the "empty-order is least" option. See the XQuery spec.
     *
     * @param value the new value for the "empty-order is least" option
     */
    void setEmptyOrdersLeast(boolean value);

    /**
     * Return <code>true</code> if the boundary space policy is strip, and <code>false</code>
     * if the boundary space policy is preserve.
     *
     * @return The value of the current compile-time context boundary-space policy.
     * @see <a href="http://www.w3.org/TR/xquery/#id-boundary-space-decl">Boundary-space declaration</a>
     */
    boolean isBoundarySpacePolicyStrip();


    /**
     * Set the boundary space policy to strip if <code>value</code> is <code>true</code>; and to preserve
     * if <code>value</code> is <code>false</code>.
     *
     * @param value <code>true</code> if the policy should be one of "strip", and <code>false</code>
     *              if the policy should be one of "preserve"
     * @see <a href="http://www.w3.org/TR/xquery/#id-boundary-space-decl">Boundary-space declaration</a>
     */
    void setBoundarySpacePolicyStrip(boolean value);

    /**
     * Gets the default base URI for this compiler, prepended before each relative URI used in
     * the query.
     *
     * @return the default base URI.
     */
    String getBaseURI();

    /**
     * Sets the default base URI for this compiler, which is prepended before each relative URI
     * used in the query.
     *
     * @param uri the default base URI.
     */
    void setBaseURI(String uri);

    /**
     * Set the validation mode for this Compiler.
     *
     * By default it is {@link RevalidationMode#REVALIDATE_SKIP}.
     *
     * @param mode The new mode used during validation.
     */
    void setRevalidationMode(RevalidationMode mode);

    /**
     * Gets the validation mode of this Compiler. By default is 
     * {@link RevalidationMode#REVALIDATE_SKIP}
     *
     * @return The current validation mode.
     */
    RevalidationMode getRevalidationMode();

    /**
     * Add a location to be used to import new schemas.
     *
     * @param uri The URL containing the new schema.
     */
    void addImportLocation(URI uri);

    /**
     * Set the new resolver to implement custom logic for resolving
     * schemas, documents and modules.
     *
     * @param resolver The new resolver used.
     */
    void setResolver(XQueryResolverIf resolver);

    /**
     * Set the strict or less strict handling of update expressions.
     *
     * @param value false if update expressions should be handled strictly, true when less strict.
     */
    void setStrictUpdateExpressions(boolean value);

    /**
     * Get the mode used for handling update expressions.
     *
     * @return false if update expressions should be handled strictly, true when less strict.
     */
    boolean isStrictUpdateExpressions();
}
