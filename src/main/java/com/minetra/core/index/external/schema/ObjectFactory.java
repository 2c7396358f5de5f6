/*
 * Builds instances of the schema classes for JAXB, which reads this registry to learn the root
 * element. The plain create methods return new, empty objects. createMultiPathConfiguration wraps
 * an existing document in a JAXBElement named multi-path-configuration with no namespace, so the
 * document can be marshalled as a root element.
 */
package com.minetra.core.index.external.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Name given to every root element built by createMultiPathConfiguration; its empty namespace
     * matches the declaration below.
     */
    private final static QName _MultiPathConfiguration_QNAME = new QName("", "multi-path-configuration");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.minetra.core.index.external.schema
     * 
     */
    public ObjectFactory() {
    }
    
    public MultiPathConfigurationDocument createMultiPathConfigurationDocument() {
        return new MultiPathConfigurationDocument();
    }
    
    public MultiPathConfigurationDocument.SegmentIds createMultiPathConfigurationDocumentSegmentIds() {
        return new MultiPathConfigurationDocument.SegmentIds();
    }
    
    public SubPathConfigType createSubPathConfigType() {
        return new SubPathConfigType();
    }
    
    @XmlElementDecl(namespace = "", name = "multi-path-configuration")
    public JAXBElement<MultiPathConfigurationDocument> createMultiPathConfiguration(MultiPathConfigurationDocument value) {
        return new JAXBElement<MultiPathConfigurationDocument>(_MultiPathConfiguration_QNAME, MultiPathConfigurationDocument.class, null, value);
    }

}
