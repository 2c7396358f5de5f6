/*
 * JAXB binding for a federation set element: one federation list followed by one nested federation
 * set list, each holding Mapping entries.
 */
package com.minetra.federationset.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the fields, not these accessors; propOrder fixes the element order
 * in written XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "federation-set-type", propOrder = {
        "federationList",
        "nestedFederationSetList"
})
public class FederationSetType {

    @XmlElement(name = "federation-list", required = true)
    protected FederationListType federationList;
    @XmlElement(name = "nested-federation-set-list", required = true)
    protected NestedFederationSetListType nestedFederationSetList;


    // May return null when nothing was set; unlike the list getters, no default object is created.
    public FederationListType getFederationList() {
        return federationList;
    }

    public void setFederationList(FederationListType value) {
        this.federationList = value;
    }


    public NestedFederationSetListType getNestedFederationSetList() {
        return nestedFederationSetList;
    }

    public void setNestedFederationSetList(NestedFederationSetListType value) {
        this.nestedFederationSetList = value;
    }

}
