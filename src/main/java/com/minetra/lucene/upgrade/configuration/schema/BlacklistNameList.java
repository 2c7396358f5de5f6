/*
 * JAXB binding of the blacklist-name-list type: its blackList elements are read into, and written
 * from, a single list field.
 */
package com.minetra.lucene.upgrade.configuration.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class of the blacklist-name-list complex type: the content of a blackList-meta document,
 * the names of the black list files of an external index.
 * 
 * <pre>
 * &lt;complexType name="blacklist-name-list">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="blackList" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "blacklist-name-list", propOrder = { "blackList" })
public class BlacklistNameList {

    // JAXB fills this through the field (XmlAccessType.FIELD), in element order. It stays null
    // until an element is read or getBlackList is called.
    protected List<String> blackList;

    /**
     * Gets the value of the blackList property: the live list, created on first access.
     */
    public List<String> getBlackList() {
        // There is no setter, so entries are added or removed through the returned list; the empty
        // list is created once and then kept.
        if (blackList == null) {
            blackList = new ArrayList<String>();
        }
        return this.blackList;
    }
}
