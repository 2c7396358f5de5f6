/*
 * JAXB binding for the list of nested federation set mappings, written as repeated
 * nested-federation-set elements.
 */
package com.minetra.federationset.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nested-federation-set-list-type", propOrder = {"nestedFederationSet"})
public class NestedFederationSetListType {

    @XmlElement(name = "nested-federation-set")
    protected List<Mapping> nestedFederationSet;

    public List<Mapping> getNestedFederationSet() {
        // Lazily created so it never returns null; the returned live list is how entries are
        // added.
        if (nestedFederationSet == null) {
            nestedFederationSet = new ArrayList<Mapping>();
        }
        return this.nestedFederationSet;
    }

}
