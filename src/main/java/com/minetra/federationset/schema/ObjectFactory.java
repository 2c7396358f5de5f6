package com.minetra.federationset.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.minetra.federationset.schema package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace here must match the one in the XmlElementDecl below and in package-info. If
     * they differ, the root federation-set element no longer binds to FederationSetType.
     */
    private static final QName FEDERATION_SET_QNAME = new QName("http://www.minetra.com/federationset/schema", "federation-set");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.minetra.federationset.schema
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link NestedFederationSetListType }
     */
    public NestedFederationSetListType createNestedFederationSetListType() {
        return new NestedFederationSetListType();
    }

    /**
     * Create an instance of {@link Mapping }
     */
    public Mapping createMapping() {
        return new Mapping();
    }

    /**
     * Create an instance of {@link FederationSetType }
     */
    public FederationSetType createFederationSetType() {
        return new FederationSetType();
    }

    /**
     * Create an instance of {@link FederationListType }
     */
    public FederationListType createFederationListType() {
        return new FederationListType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FederationSetType }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.minetra.com/federationset/schema", name = "federation-set")
    public JAXBElement<FederationSetType> createFederationSet(FederationSetType value) {
        // FederationSetType carries no root element annotation, so it must be wrapped here to be
        // marshalled as the federation-set root. The null scope makes it a global element.
        return new JAXBElement<FederationSetType>(FEDERATION_SET_QNAME, FederationSetType.class, null, value);
    }
}
