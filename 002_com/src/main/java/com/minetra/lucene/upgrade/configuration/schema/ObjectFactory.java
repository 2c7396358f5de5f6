package com.minetra.lucene.upgrade.configuration.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.minetra.lucene.upgrade.configuration.schema
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * An empty namespace URI means these element names are unqualified in the XML.
	 */
	private final static QName _ExternalIndex_QNAME = new QName("", "external-index");
	private final static QName _IndexConfig_QNAME = new QName("", "indexConfig");
	private final static QName _Plugin_QNAME = new QName("", "plugin");
	private final static QName _BlackListMeta_QNAME = new QName("", "blackList-meta");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.minetra.lucene.upgrade.configuration.schema
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link LuceneIndexList }
	 * 
	 */
	public LuceneIndexList createLuceneIndexList() {
		// Each create method returns a new, empty instance for the caller to fill.
		return new LuceneIndexList();
	}

	/**
	 * Create an instance of {@link SubPathConfigType }
	 * 
	 */
	public SubPathConfigType createSubPathConfigType() {
		return new SubPathConfigType();
	}

	/**
	 * Create an instance of {@link LuceneIndex }
	 * 
	 */
	public LuceneIndex createLuceneIndex() {
		return new LuceneIndex();
	}

	/**
	 * Create an instance of {@link IndexConfigType }
	 * 
	 */
	public IndexConfigType createIndexConfigType() {
		return new IndexConfigType();
	}

	/**
	 * Create an instance of {@link IndexType }
	 * 
	 */
	public IndexType createIndexType() {
		return new IndexType();
	}

	/**
	 * Create an instance of {@link PluginType }
	 * 
	 */
	public PluginType createPluginType() {
		return new PluginType();
	}

	/**
	 * Create an instance of {@link BlacklistNameList }
	 * 
	 */
	public BlacklistNameList createBlacklistNameList() {
		return new BlacklistNameList();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link LuceneIndexList }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "external-index")
	public JAXBElement<LuceneIndexList> createExternalIndex(LuceneIndexList value) {
		// A null scope marks this as a global element declaration rather than one local to an
		// enclosing type.
		return new JAXBElement<LuceneIndexList>(_ExternalIndex_QNAME, LuceneIndexList.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link IndexConfigType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "indexConfig")
	public JAXBElement<IndexConfigType> createIndexConfig(IndexConfigType value) {
		return new JAXBElement<IndexConfigType>(_IndexConfig_QNAME, IndexConfigType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link PluginType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "plugin")
	public JAXBElement<PluginType> createPlugin(PluginType value) {
		return new JAXBElement<PluginType>(_Plugin_QNAME, PluginType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link BlacklistNameList }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "blackList-meta")
	public JAXBElement<BlacklistNameList> createBlackListMeta(BlacklistNameList value) {
		return new JAXBElement<BlacklistNameList>(_BlackListMeta_QNAME, BlacklistNameList.class, null, value);
	}
}
