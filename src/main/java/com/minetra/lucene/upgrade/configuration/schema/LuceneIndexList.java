package com.minetra.lucene.upgrade.configuration.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * lucene-index-list complex type 的 Java 类。
 * 
 * <p>
 * 以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="lucene-index-list">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="index" type="{}lucene-index" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "lucene-index-list", propOrder = { "index" })
public class LuceneIndexList {

    // With no annotation, the field name gives the element name: each item is an <index> element
    // of type lucene-index. Zero items write no index elements.
    protected List<LuceneIndex> index;
    // This is the only attribute. A null version is not written, since JAXB does not enforce
    // required without a validating schema.
    @XmlAttribute(name = "version", required = true)
    protected String version;

    /**
     * Gets the value of the index property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the index
     * property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getIndex().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link LuceneIndex }
     * 
     * 
     */
    public List<LuceneIndex> getIndex() {
        // The list is created on first access, so the getter never returns null, and the list it
        // returns is the one that gets marshalled.
        if (index == null) {
            index = new ArrayList<LuceneIndex>();
        }
        return this.index;
    }

    /**
     * 获取version属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVersion() {
        return version;
    }

    /**
     * 设置version属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setVersion(String value) {
        this.version = value;
    }

}
