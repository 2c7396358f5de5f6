/*
 * Holds the static settings used to prepare XQuery queries for one session. The compiler owns a
 * single mutable CompilerSettings that every setter changes in place. prepareQuery hands that
 * object, together with the query text and either the context node or the session, to a new
 * PreparedXQuery. The context node starts as the database root and can be replaced or cleared with
 * setContext. CompilerSettings stores scalar defaults plus the registered functions, variables,
 * module imports, options, namespaces and import locations, and copy gives a separate settings
 * object. A DOM parse configuration is created on first request and then reused.
 */
package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.xquery.parser.FunctionSignature;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMConfiguration;

public final class XQueryCompilerImpl implements MinetraXQueryCompilerIf {
  /**
   * Used by prepareQuery when no context node is set, and returned by getSession.
   */
  private final Session session;
  /**
   * The same object for the whole life of the compiler; each setter below writes straight into it.
   */
  private final CompilerSettings staticSettings;
  /**
   * A null value makes prepareQuery build the query from the session instead of from a node.
   */
  private DomNode root;

  /**
   * Defaults: ordered, XML 1.0, boundary-space strip, construction mode not preserve, empty sorts
   * least, REVALIDATE_SKIP and non-strict update expressions; collation, base URI and resolver
   * start as null.
   */
  public static final class CompilerSettings implements Cloneable {
    private boolean ordered = true;
    private String defaultCollation;
    private String baseURI;
    private XMLVersion xmlVersion = XMLVersion.XML10;
    private MinetraXQueryPolicyIf securityPolicy;
    /**
     * Keyed by name and argument count, so one name can carry functions with different arities,
     * and registering the same name and count again replaces the earlier function.
     */
    private final HashMap<FunctionSignature, MinetraXQueryExtensionFunctionIf> functions;
    private final ArrayList<QName> variables;
    /**
     * Keyed by a QName built from the namespace and the prefix, with the prefix in the local-part
     * slot. Two imports with the same namespace and prefix therefore replace each other, while
     * different prefixes for one namespace are stored separately.
     */
    private final HashMap<QName, String[]> modules;
    private final HashMap<QName, String> options;
    private final HashMap<String, String> namespaces;
    private boolean boundarySpacePolicyStrip = true;
    private boolean constructionModePreserve = false;
    private boolean emptyOrdersLeast = true;
    private RevalidationMode revalidationMode = RevalidationMode.REVALIDATE_SKIP;
    private final ArrayList<URI> importLocations;
    private XQueryResolverIf resolver;
    private boolean strictUpdateExpressions = false;

    public CompilerSettings() {
      this(new DefaultMinetraXQueryPolicy(true));
    }

    /**
     * A null policy falls back to DefaultMinetraXQueryPolicy(true), the same policy the no-arg
     * constructor and setSecurityPolicy use.
     */
    public CompilerSettings(MinetraXQueryPolicyIf policy) {
      if (policy != null) {
        securityPolicy = policy;
      } else {
        securityPolicy = new DefaultMinetraXQueryPolicy(true);
      }
      // Every collection starts empty, so a new settings object has no functions, variables,
      // imports, options, namespaces or import locations.
      functions = Maps.newHashMap();
      variables = Lists.newArrayListWithExpectedSize(0);
      modules = Maps.newHashMapWithExpectedSize(0);
      options = Maps.newHashMapWithExpectedSize(0);
      namespaces = Maps.newHashMapWithExpectedSize(0);
      importLocations = Lists.newArrayListWithExpectedSize(0);
    }

    public boolean isOrdered() {
      return ordered;
    }

    public String getDefaultCollation() {
      return defaultCollation;
    }

    public String getBaseURI() {
      return baseURI;
    }

    public XMLVersion getXMLVersion2() {
      return xmlVersion;
    }

    public MinetraXQueryPolicyIf getSecurityPolicy() {
      return securityPolicy;
    }

    /**
     * This getter and the collection getters below return the live collections, so changes made
     * through them alter these settings directly.
     */
    public HashMap<FunctionSignature, MinetraXQueryExtensionFunctionIf> getFunctions() {
      return functions;
    }

    public List<QName> getVariables() {
      return variables;
    }

    public Map<QName, String[]> getModules() {
      return modules;
    }

    public Map<QName, String> getOptions() {
      return options;
    }

    public Map<String, String> getNamespaces() {
      return namespaces;
    }

    public boolean isBoundarySpacePolicyStrip() {
      return boundarySpacePolicyStrip;
    }

    public boolean isConstructionModePreserve() {
      return constructionModePreserve;
    }

    public boolean isEmptyOrdersLeast() {
      return emptyOrdersLeast;
    }

    public RevalidationMode getRevalidationMode() {
      return revalidationMode;
    }

    public List<URI> getImportLocations() {
      return importLocations;
    }

    public XQueryResolverIf getResolver() {
      return resolver;
    }

    public boolean isStrictUpdateExpressions() {
      return strictUpdateExpressions;
    }

    public void setDefaultCollation(String defaultCollation) {
      this.defaultCollation = defaultCollation;
    }

    public void setBaseURI(String baseURI) {
      this.baseURI = baseURI;
    }

    public void setBoundarySpacePolicyStrip(boolean boundarySpacePolicyStrip) {
      this.boundarySpacePolicyStrip = boundarySpacePolicyStrip;
    }

    public void setConstructionModePreserve(boolean constructionModePreserve) {
      this.constructionModePreserve = constructionModePreserve;
    }

    public void setRevalidationMode(RevalidationMode revalidationMode) {
      this.revalidationMode = revalidationMode;
    }

    /**
     * Each collection is cloned, and HashMap and ArrayList clones are shallow. Adding to or
     * removing from a copy leaves the source unchanged, but the String[] hint arrays, the policy
     * and the resolver are the same objects in both.
     */
    private CompilerSettings(CompilerSettings other) {
      this.ordered = other.ordered;
      this.defaultCollation = other.defaultCollation;
      this.baseURI = other.baseURI;
      this.xmlVersion = other.xmlVersion;
      this.securityPolicy = other.securityPolicy;
      this.functions = (HashMap<FunctionSignature, MinetraXQueryExtensionFunctionIf>) other.functions.clone();
      this.variables = (ArrayList<QName>) other.variables.clone();
      this.modules = (HashMap<QName, String[]>) other.modules.clone();
      this.options = (HashMap<QName, String>) other.options.clone();
      this.namespaces = (HashMap<String, String>) other.namespaces.clone();
      this.boundarySpacePolicyStrip = other.boundarySpacePolicyStrip;
      this.constructionModePreserve = other.constructionModePreserve;
      this.emptyOrdersLeast = other.emptyOrdersLeast;
      this.revalidationMode = other.revalidationMode;
      this.importLocations = (ArrayList<URI>) other.importLocations.clone();
      this.resolver = other.resolver;
      this.strictUpdateExpressions = other.strictUpdateExpressions;
    }

    public CompilerSettings copy() {
      return new CompilerSettings(this);
    }

    /**
     * Returns false in every case, so no settings object ever reports itself as sealed.
     */
    public boolean isSealed() {
      return false;
    }
  }

  public XQueryCompilerImpl(Session session) {
    this.session = session;
    staticSettings = new CompilerSettings();
    // The initial context node is read from the session's database when the compiler is built.
    this.root = session.getDatabase().getRoot();
  }

  @Override
  public MinetraPreparedQueryIf prepareQuery(String query) {
    // When a context node is set, the query is bound to it; otherwise it is bound to the session.
    if (root != null) {
      return new PreparedXQuery(query, root, staticSettings);
    } else {
      return new PreparedXQuery(query, session, staticSettings);
    }
  }

  @Override
  public void setContext(MinetraNodeIf context) {
    // The cast needs a DomNode. Another MinetraNodeIf implementation throws ClassCastException,
    // while null is accepted.
    this.root = (DomNode) context;
  }

  @Override
  public void setSecurityPolicy(MinetraXQueryPolicyIf policy) {
    // A null policy is replaced with the same default that the CompilerSettings constructors use.
    staticSettings.securityPolicy = (policy == null) ? new DefaultMinetraXQueryPolicy(true) : policy;
  }

  @Override
  public MinetraSessionIf getSession() {
    return session;
  }

  @Override
  public XMLVersion getXMLVersion() {
    return staticSettings.xmlVersion;
  }

  @Override
  public void setXMLVersion(XMLVersion xmlVersion) {
    staticSettings.xmlVersion = xmlVersion;
  }

  @Override
  public void setFunction(QName name, int argCount, MinetraXQueryExtensionFunctionIf function) {
    // Replaces any function already registered with the same name and argument count.
    staticSettings.functions.put(new FunctionSignature(name, argCount), function);
  }

  @Override
  public void addVariable(QName name) {
    // Names are appended in call order and duplicates are kept.
    staticSettings.variables.add(name);
  }

  @Override
  public void addModuleImport(String prefix, String namespace, String... hints) {
    // The hints array, empty when no hints are given, is stored as passed, and a later import with
    // the same namespace and prefix overwrites it.
    staticSettings.modules.put(new QName(namespace, prefix), hints);
  }

  @Override
  public void setOption(QName option, String value) {
    staticSettings.options.put(option, value);
  }

  @Override
  public String getBaseURI() {
    return staticSettings.baseURI;
  }

  @Override
  public String getDefaultCollation() {
    return staticSettings.defaultCollation;
  }

  @Override
  public boolean isBoundarySpacePolicyStrip() {
    return staticSettings.boundarySpacePolicyStrip;
  }

  @Override
  public boolean isConstructionModePreserve() {
    return staticSettings.constructionModePreserve;
  }

  @Override
  public boolean isEmptyOrdersLeast() {
    return staticSettings.emptyOrdersLeast;
  }

  @Override
  public boolean isOrdered() {
    return staticSettings.ordered;
  }

  @Override
  public void setBaseURI(String baseURI) {
    staticSettings.baseURI = baseURI;
  }

  @Override
  public void setBoundarySpacePolicyStrip(boolean boundarySpacePolicyStrip) {
    staticSettings.boundarySpacePolicyStrip = boundarySpacePolicyStrip;
  }

  @Override
  public void setConstructionModePreserve(boolean constructionModePreserve) {
    staticSettings.constructionModePreserve = constructionModePreserve;
  }

  @Override
  public void setDefaultCollation(String defaultCollation) {
    staticSettings.defaultCollation = defaultCollation;
  }

  @Override
  public void setEmptyOrdersLeast(boolean emptyOrdersLeast) {
    staticSettings.emptyOrdersLeast = emptyOrdersLeast;
  }

  @Override
  public void setNamespace(String prefix, String namespace) {
    // Checks run in this order, so setNamespace("xml", null) throws IllegalArgumentException
    // rather than NullPointerException. An empty prefix is accepted, and binding a prefix again
    // replaces its namespace.
    if (prefix == null) {
      throw new NullPointerException("prefix");
    }
    if ("xml".equals(prefix)) {
      throw new IllegalArgumentException("overriding the 'xml' prefix is not allowed");
    }
    if (namespace == null) {
      throw new NullPointerException("namespace");
    }
    staticSettings.namespaces.put(prefix, namespace);
  }

  @Override
  public void setOrdered(boolean ordered) {
    staticSettings.ordered = ordered;
  }

  @Override
  public RevalidationMode getRevalidationMode() {
    return staticSettings.revalidationMode;
  }

  @Override
  public void setRevalidationMode(RevalidationMode revalidationMode) {
    // Null is rejected here, while CompilerSettings.setRevalidationMode stores its argument
    // without this check.
    if (revalidationMode == null) {
      throw new NullPointerException("revalidationMode");
    }
    staticSettings.revalidationMode = revalidationMode;
  }

  @Override
  public void addImportLocation(URI importLocation) {
    // Locations are appended in call order, duplicates included.
    staticSettings.importLocations.add(importLocation);
  }

  @Override
  public void setResolver(XQueryResolverIf resolver) {
      // A null resolver is stored as given.
      staticSettings.resolver = resolver;
  }

  @Override
  public void setStrictUpdateExpressions(boolean strictUpdateExpressions) {
    staticSettings.strictUpdateExpressions = strictUpdateExpressions;
  }

  @Override
  public boolean isStrictUpdateExpressions() {
    return staticSettings.strictUpdateExpressions;
  }

  /**
   * Created on first request and cached, so changes the caller makes to it stay with this
   * compiler.
   */
  private DOMConfiguration parseConfiguration;

  @Override
  public DOMConfiguration getParseConfiguration() {
    if (parseConfiguration == null) {
      // Only the first call creates the configuration; later calls return the same object,
      // including any parameters a caller has set on it.
      parseConfiguration = TypeConverter.createParserConfig();
    }
    return parseConfiguration;
  }
}
