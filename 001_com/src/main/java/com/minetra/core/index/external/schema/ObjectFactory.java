package com.minetra.core.index.external.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.minetra.core.index.external.schema package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace URI makes the root element unqualified, matching the schema's
     * no-namespace types.
     */
    private final static QName _MultiPathConfiguration_QNAME = new QName("", "multi-path-configuration");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.minetra.core.index.external.schema
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SubPathConfigType }
     * 
     */
    public SubPathConfigType createSubPathConfigType() {
        return new SubPathConfigType();
    }

    /**
     * Create an instance of {@link MultiPathConfigurationDocument.SegmentIds }
     * 
     */
    public MultiPathConfigurationDocument.SegmentIds createMultiPathConfigurationDocumentSegmentIds() {
        return new MultiPathConfigurationDocument.SegmentIds();
    }

    /**
     * Create an instance of {@link MultiPathConfigurationDocument }
     * 
     */
    public MultiPathConfigurationDocument createMultiPathConfigurationDocument() {
        return new MultiPathConfigurationDocument();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MultiPathConfigurationDocument }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "multi-path-configuration")
    public JAXBElement<MultiPathConfigurationDocument> createMultiPathConfiguration(MultiPathConfigurationDocument value) {
        // The null scope marks a global element. The document class has no @XmlRootElement, so it
        // must be wrapped like this to marshal as a root element.
        return new JAXBElement<MultiPathConfigurationDocument>(_MultiPathConfiguration_QNAME, MultiPathConfigurationDocument.class, null, value);
    }

}
