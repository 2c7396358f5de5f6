/*
 * Collects the static settings for XQuery preparation into a single StaticXQuerySettings object
 * and hands it, together with a context node or the session, to each PreparedXQuery. Every setter
 * writes straight into that shared settings object, and each getter reads from it. The context
 * node starts as the database root. setContext can replace it or clear it, which decides the
 * PreparedXQuery constructor used by prepareQuery. StaticXQuerySettings can also duplicate itself
 * through copy(), which gives the copy its own collections while the objects inside them stay
 * shared.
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
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xDB_10_5_11.DecimalFormatProperties;
import com.minetra.xquery.parser.FunctionSignature;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMConfiguration;

/**
 * XQuery compiler: holds the context node and the static settings
 * (namespaces, variables, functions, options, security policy) that are used
 * when queries are prepared with {@link #prepareQuery(String)}.
 */
public final class XQueryCompiler implements MinetraXQueryCompilerIf {
	/**
	 * Returned by getSession and used by prepareQuery only when no context node is set.
	 */
	private final Session session;
	/**
	 * One instance per compiler, mutated in place by the setters; prepareQuery passes this very
	 * object, not a copy(), to every PreparedXQuery it creates.
	 */
	private final StaticXQuerySettings staticSettings = new StaticXQuerySettings();
	/**
	 * Not final: setContext may replace it with another node or with null.
	 */
	private DomNode contextNode;

	public XQueryCompiler(Session nc) {
		this.session = nc;
		// If the database root is null, prepareQuery falls back to the session form from the
		// start.
		contextNode = nc.getDatabase().getRoot();
	}

	@Override
	public MinetraPreparedQueryIf prepareQuery(String query) {
		// A non-null context node wins; only when it is null does the query get the session
		// instead.
		if (contextNode != null)
			return new PreparedXQuery(query, contextNode, staticSettings);
		else
			return new PreparedXQuery(query, session, staticSettings);
	}

	@Override
	public void setContext(MinetraNodeIf n) {
		// The cast requires an DomNode; any other MinetraNodeIf fails with ClassCastException.
		// Null is accepted and switches prepareQuery to the session form.
		contextNode = (DomNode) n;
	}

	@Override
	public void setSecurityPolicy(MinetraXQueryPolicyIf policy) {
		// Null restores the default policy, the same one the StaticXQuerySettings constructors install.
		staticSettings.securityPolicy = policy == null ? new DefaultMinetraXQueryPolicy(true) : policy;
	}

	@Override
	public MinetraSessionIf getSession() {
		return session;
	}

	@Override
	public MinetraXQueryCompilerIf.XMLVersion getXMLVersion() {
		return staticSettings.xmlVersion;
	}

	@Override
	public void setXMLVersion(MinetraXQueryCompilerIf.XMLVersion version) {
		staticSettings.xmlVersion = version;
	}

	@Override
	public void setFunction(QName functionName, int argc, MinetraXQueryExtensionFunctionIf function) {
		// Keyed by name and arity, so one name can hold several functions with different argument
		// counts; registering the same name and count again replaces the earlier function.
		staticSettings.functions.put(new FunctionSignature(functionName, argc), function);
	}

	@Override
	public void addVariable(QName varName) {
		// A list, not a set: adding the same name twice keeps both entries.
		staticSettings.variables.add(varName);
	}

	@Override
	public void addModuleImport(String prefix, String namespace, String... locations) {
		// QName takes namespace URI first and local part second, so the prefix is stored as the
		// local part; re-adding the same prefix and namespace replaces the earlier locations, and
		// no locations gives an empty array.
		staticSettings.modules.put(new QName(namespace, prefix), locations);
	}

	@Override
	public void setOption(QName option, String value) {
		// Replaces any earlier value for the same option, including the implicit timezone the
		// settings constructor puts in.
		staticSettings.options.put(option, value);
	}

	@Override
	public void setDecimalFormatSetting(QName name, String setting, String value) {
		// A null name is stored under QName(""), so every setting made without a name lands on
		// that one entry.
		QName qname = name != null ? name : new QName("");
		DecimalFormatProperties dfp = staticSettings.decimalFormats.get(qname);
		// Created on first use per name, so later settings for the same name build up on the same
		// DecimalFormatProperties.
		if (dfp == null) {
			dfp = new DecimalFormatProperties();
			staticSettings.decimalFormats.put(qname, dfp);
		}
		dfp.setProperty(null, setting, value);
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
	public void setBaseURI(String base) {
		staticSettings.baseURI = base;
	}

	@Override
	public void setBoundarySpacePolicyStrip(boolean b) {
		staticSettings.boundarySpacePolicyStrip = b;
	}

	@Override
	public void setConstructionModePreserve(boolean b) {
		staticSettings.constructionModePreserve = b;
	}

	@Override
	public void setDefaultCollation(String c) {
		staticSettings.defaultCollation = c;
	}

	@Override
	public void setEmptyOrdersLeast(boolean el) {
		staticSettings.emptyOrdersLeast = el;
	}

	@Override
	public void setNamespace(String prefix, String namespaceURI) {
		// Checks run in this order, so setNamespace("xml", null) throws IllegalArgumentException
		// rather than NullPointerException; a prefix that is already mapped is overwritten.
		if (prefix == null)
			throw new NullPointerException("prefix");

		if ("xml".equals(prefix))
			throw new IllegalArgumentException("overriding the 'xml' prefix is not allowed");

		if (namespaceURI == null)
			throw new NullPointerException("namespace");

		staticSettings.namespaces.put(prefix, namespaceURI);
	}

	@Override
	public void setOrdered(boolean b) {
		staticSettings.ordered = b;
	}

	@Override
	public MinetraXQueryCompilerIf.RevalidationMode getRevalidationMode() {
		return staticSettings.revalidationMode;
	}

	@Override
	public void setRevalidationMode(MinetraXQueryCompilerIf.RevalidationMode mode) {
		// Null is rejected here, although StaticXQuerySettings.setRevalidationMode stores whatever it is
		// given.
		if (mode == null)
			throw new NullPointerException("revalidationMode");
		staticSettings.revalidationMode = mode;
	}

	@Override
	public void addImportLocation(URI loc) {
		staticSettings.importLocations.add(loc);
	}

	@Override
	public void setResolver(XQueryResolverIf r) {
		staticSettings.resolver = r;
	}

	@Override
	public DOMConfiguration getParseConfiguration() {
		// Created lazily on the first call and stored, so later calls return the same object and
		// changes a caller makes to it stay in the settings.
		if (staticSettings.parseConfiguration != null)
			return staticSettings.parseConfiguration;
		else {
			staticSettings.parseConfiguration = TypeConverter.createParserConfig();
			return staticSettings.parseConfiguration;
		}
	}

	@Override
	public void setStrictUpdateExpressions(boolean strictUpdateExpressions) {
		staticSettings.strictUpdateExpressions = strictUpdateExpressions;
	}

	@Override
	public boolean isStrictUpdateExpressions() {
		return staticSettings.strictUpdateExpressions;
	}

	// static settings used when preparing queries
	public static final class StaticXQuerySettings implements Cloneable {
		/**
		 * Defaults: ordered, boundary space stripped, empty values ordered least, XML 1.0 and
		 * REVALIDATE_SKIP; collation, base URI, resolver and parse configuration start as null.
		 */
		private boolean ordered = true;
		private String defaultCollation;
		private String baseURI;
		private MinetraXQueryCompilerIf.XMLVersion xmlVersion = MinetraXQueryCompilerIf.XMLVersion.XML10;
		private MinetraXQueryPolicyIf securityPolicy;
		/**
		 * Collections are final and never replaced; callers change them in place, and the getters
		 * return them directly rather than as read-only views.
		 */
		private final HashMap<FunctionSignature, MinetraXQueryExtensionFunctionIf> functions;
		private final ArrayList<QName> variables;
		private final HashMap<QName, String[]> modules;
		private final HashMap<QName, String> options;
		private final HashMap<QName, DecimalFormatProperties> decimalFormats;
		private final HashMap<String, String> namespaces;
		private boolean boundarySpacePolicyStrip = true;
		private boolean constructionModePreserve;
		private boolean emptyOrdersLeast = true;
		/**
		 * Default revalidation mode; XQueryCompiler.setRevalidationMode refuses to replace it with
		 * null.
		 */
		private MinetraXQueryCompilerIf.RevalidationMode revalidationMode = MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP;
		private final ArrayList<URI> importLocations;
		private XQueryResolverIf resolver;
		private DOMConfiguration parseConfiguration;
		private boolean strictUpdateExpressions;

		/**
		 * These three flags have setters only on this class, not on XQueryCompiler.
		 */
		private boolean copyNamespacesMode;
		private boolean copyNamespaceNodeInherit;
		private boolean copyNamespaceNodePreserve;

		public StaticXQuerySettings() {
			// Delegates so that both public constructors end with the same default policy.
			this(new DefaultMinetraXQueryPolicy(true));
		}

		public StaticXQuerySettings(MinetraXQueryPolicyIf n) {
			// A null policy is swapped for the default one, so getPolicy never returns null after
			// construction.
			if (n != null)
				securityPolicy = n;
			else
				securityPolicy = new DefaultMinetraXQueryPolicy(true);

			// All collections start empty except options, which always gets the implicit timezone
			// entry "PT0H", a zero offset.
			functions = Maps.newHashMap();
			variables = Lists.newArrayListWithExpectedSize(0);
			modules = Maps.newHashMapWithExpectedSize(0);
			options = Maps.newHashMapWithExpectedSize(0);
			namespaces = Maps.newHashMapWithExpectedSize(0);
			importLocations = Lists.newArrayListWithExpectedSize(0);
			decimalFormats = Maps.newHashMapWithExpectedSize(0);

			// set default timezone
			options.put(MinetraXQueryQueryIf.IMPLICIT_TIMEZONE, "PT0H");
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

		public MinetraXQueryCompilerIf.XMLVersion getXmlVersion() {
			return xmlVersion;
		}

		public MinetraXQueryPolicyIf getPolicy() {
			return securityPolicy;
		}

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

		public HashMap<QName, DecimalFormatProperties> getDecimalFormats() {
			return decimalFormats;
		}

		public boolean isBoundarySpacePolicyStrip() {
			return boundarySpacePolicyStrip;
		}

		public boolean isConstructionModePreserve() {
			return constructionModePreserve;
		}

		public boolean isEmptyOrderLeast() {
			return emptyOrdersLeast;
		}

		public boolean isCopyNamespacesMode() {
			return copyNamespacesMode;
		}

		public void setCopyNamespacesMode(boolean copyNamespacesMode) {
			this.copyNamespacesMode = copyNamespacesMode;
		}

		public boolean isCopyNamespaceNodeInherit() {
			return copyNamespaceNodeInherit;
		}

		public void setCopyNamespaceNodeInherit(boolean copyNamespaceNodeInherit) {
			this.copyNamespaceNodeInherit = copyNamespaceNodeInherit;
		}

		public boolean isCopyNamespaceNodePreserve() {
			return copyNamespaceNodePreserve;
		}

		public void setCopyNamespaceNodePreserve(boolean copyNamespaceNodePreserve) {
			this.copyNamespaceNodePreserve = copyNamespaceNodePreserve;
		}

		public MinetraXQueryCompilerIf.RevalidationMode getRevalidationMode() {
			return revalidationMode;
		}

		public List<URI> getImportLocations() {
			return importLocations;
		}

		public XQueryResolverIf getResolver() {
			return resolver;
		}

		public DOMConfiguration getParseConfiguration() {
			return parseConfiguration;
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

		public void setRevalidationMode(MinetraXQueryCompilerIf.RevalidationMode revalidationMode) {
			this.revalidationMode = revalidationMode;
		}

		/**
		 * Field-by-field copy used by copy(); plain values and references such as the policy and
		 * resolver are shared, while each collection is cloned.
		 */
		private StaticXQuerySettings(StaticXQuerySettings n) {
			ordered = n.ordered;
			defaultCollation = n.defaultCollation;
			baseURI = n.baseURI;
			xmlVersion = n.xmlVersion;
			securityPolicy = n.securityPolicy;
			// HashMap and ArrayList clone are shallow: the copy can add or remove entries on its
			// own, but entries still point to the same objects, so a DecimalFormatProperties
			// changed through one settings object is seen by the other, and the same holds for
			// module location arrays.
			functions = (HashMap<FunctionSignature, MinetraXQueryExtensionFunctionIf>) n.functions.clone();
			variables = (ArrayList<QName>) n.variables.clone();
			modules = (HashMap<QName, String[]>) n.modules.clone();
			options = (HashMap<QName, String>) n.options.clone();
			namespaces = (HashMap<String, String>) n.namespaces.clone();
			decimalFormats = (HashMap<QName, DecimalFormatProperties>) n.decimalFormats.clone();
			boundarySpacePolicyStrip = n.boundarySpacePolicyStrip;
			constructionModePreserve = n.constructionModePreserve;
			emptyOrdersLeast = n.emptyOrdersLeast;
			revalidationMode = n.revalidationMode;
			importLocations = (ArrayList<URI>) n.importLocations.clone();
			resolver = n.resolver;
			strictUpdateExpressions = n.strictUpdateExpressions;

			copyNamespacesMode = n.copyNamespacesMode;
			copyNamespaceNodeInherit = n.copyNamespaceNodeInherit;
			copyNamespaceNodePreserve = n.copyNamespaceNodePreserve;
		}

		/**
		 * Gives an independent set of collections for callers that must change settings without
		 * touching this instance, within the shallow-copy limits of the constructor.
		 */
		public StaticXQuerySettings copy() {
			return new StaticXQuerySettings(this);
		}
	}
}
