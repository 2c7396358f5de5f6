/*
 * JAXB binding for the list of federation name-to-file mappings; JAXB reads and writes the field
 * directly.
 */
package com.minetra.federationset.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "federation-list-type", propOrder = {"federation"})
public class FederationListType {

    protected List<Mapping> federation;

    public List<Mapping> getFederation() {
        // Created on first call, so callers never get null and edits to the returned list persist.
        if (federation == null) {
            federation = new ArrayList<Mapping>();
        }
        return this.federation;
    }

}
