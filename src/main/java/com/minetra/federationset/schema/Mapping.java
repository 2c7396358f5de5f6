/*
 * JAXB binding for one name-to-file pair, stored as two required XML attributes; used for both
 * federations and nested federation sets.
 */
package com.minetra.federationset.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapping")
public class Mapping {

    /**
     * CollapsedStringAdapter trims the name and collapses runs of inner whitespace when reading
     * XML.
     */
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String name;
    /**
     * The file is kept as the raw anyURI string, with no adapter.
     */
    @XmlAttribute(name = "file", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String file;


    public String getName() {
        return name;
    }


    public void setName(String value) {
        this.name = value;
    }


    public String getFile() {
        return file;
    }


    public void setFile(String value) {
        this.file = value;
    }

}
