package com.minetra.lucene.upgrade.configuration.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * 此对象包含用于将 Java 对象编程内容生成为 XML 结构的工厂方法。
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ExternalIndex_QNAME = new QName("", "external-index");
    private final static QName _IndexConfig_QNAME = new QName("", "indexConfig");
    private final static QName _Plugin_QNAME = new QName("", "plugin");
    private final static QName _BlackListMeta_QNAME = new QName("", "blackList-meta");

    /**
     * 创建新的 ObjectFactory，此对象能够按 Java 编程内容生成 XML 内容。
     * 
     */
    public ObjectFactory() {

    }

    /**
     * 创建 {@link SubPathConfigType } 的新实例
     * 
     */
    public SubPathConfigType createSubPathConfigType() {
        // The factory methods register each type with a context built from this package. Each one
        // returns a fresh, empty instance.
        return new SubPathConfigType();
    }

    /**
     * 创建 {@link BlacklistNameList } 的新实例
     * 
     */
    public BlacklistNameList createBlacklistNameList() {
        return new BlacklistNameList();
    }

    /**
     * 创建 {@link LuceneIndexList } 的新实例
     * 
     */
    public LuceneIndexList createLuceneIndexList() {
        return new LuceneIndexList();
    }

    /**
     * 创建 {@link IndexType } 的新实例
     * 
     */
    public IndexType createIndexType() {
        return new IndexType();
    }

    /**
     * 创建 {@link IndexConfigType } 的新实例
     * 
     */
    public IndexConfigType createIndexConfigType() {
        return new IndexConfigType();
    }

    /**
     * 创建 {@link PluginType } 的新实例
     * 
     */
    public PluginType createPluginType() {
        return new PluginType();
    }

    /**
     * 创建 {@link LuceneIndex } 的新实例
     * 
     */
    public LuceneIndex createLuceneIndex() {
        return new LuceneIndex();
    }

    /**
     * 创建 {@link JAXBElement }{@code <}{@link LuceneIndexList }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "external-index")
    public JAXBElement<LuceneIndexList> createExternalIndex(LuceneIndexList value) {
        // The element name external-index differs from the type name. A null scope makes this a
        // global declaration, usable as a document root.
        return new JAXBElement<LuceneIndexList>(_ExternalIndex_QNAME, LuceneIndexList.class, null, value);
    }

    /**
     * 创建 {@link JAXBElement }{@code <}{@link IndexConfigType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "indexConfig")
    public JAXBElement<IndexConfigType> createIndexConfig(IndexConfigType value) {
        return new JAXBElement<IndexConfigType>(_IndexConfig_QNAME, IndexConfigType.class, null, value);
    }

    /**
     * 创建 {@link JAXBElement }{@code <}{@link PluginType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "plugin")
    public JAXBElement<PluginType> createPlugin(PluginType value) {
        return new JAXBElement<PluginType>(_Plugin_QNAME, PluginType.class, null, value);
    }

    /**
     * 创建 {@link JAXBElement }{@code <}{@link BlacklistNameList }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "blackList-meta")
    public JAXBElement<BlacklistNameList> createBlackListMeta(BlacklistNameList value) {
        return new JAXBElement<BlacklistNameList>(_BlackListMeta_QNAME, BlacklistNameList.class, null, value);
    }

}
