package com.minetra.lucene.upgrade.configuration.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * lucene-index complex type 的 Java 类。
 * 
 * <p>
 * 以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="lucene-index">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="transactionIDs" maxOccurs="unbounded" minOccurs="0">
 *           &lt;simpleType>
 *             &lt;list itemType="{http://www.w3.org/2001/XMLSchema}long" />
 *           &lt;/simpleType>
 *         &lt;/element>
 *         &lt;element name="minLSN" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="maxLSN" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *       &lt;attribute name="indexPath" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="indexName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="isFinal" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "lucene-index", propOrder = { "transactionIDs", "minLSN", "maxLSN" })
public class LuceneIndex {

    // @XmlList packs the whole list into one element as whitespace-separated values. IDs 5, 9 and
    // 12 become <transactionIDs>5 9 12</transactionIDs>. Without it, each ID would be a separate
    // element, as with typeList in IndexConfigType.
    @XmlList
    @XmlElement(type = Long.class)
    protected List<Long> transactionIDs;
    // These are primitive longs, so a missing minLSN or maxLSN element leaves 0. The setters store
    // any value as given, and this class places no order between the two.
    protected long minLSN;
    protected long maxLSN;
    // indexPath, indexName and isFinal are attributes of the element and lie outside propOrder.
    @XmlAttribute(name = "indexPath", required = true)
    protected String indexPath;
    @XmlAttribute(name = "indexName", required = true)
    protected String indexName;
    // An absent isFinal attribute reads as false, so absent and false look the same.
    @XmlAttribute(name = "isFinal", required = true)
    protected boolean isFinal;

    /**
     * Gets the value of the transactionIDs property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the
     * transactionIDs property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getTransactionIDs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Long }
     * 
     * 
     */
    public List<Long> getTransactionIDs() {
        // The list is created on first access, so the getter never returns null and items are
        // added through the returned list.
        if (transactionIDs == null) {
            transactionIDs = new ArrayList<Long>();
        }
        return this.transactionIDs;
    }

    /**
     * 获取minLSN属性的值。
     * 
     */
    public long getMinLSN() {
        return minLSN;
    }

    /**
     * 设置minLSN属性的值。
     * 
     */
    public void setMinLSN(long value) {
        this.minLSN = value;
    }

    /**
     * 获取maxLSN属性的值。
     * 
     */
    public long getMaxLSN() {
        return maxLSN;
    }

    /**
     * 设置maxLSN属性的值。
     * 
     */
    public void setMaxLSN(long value) {
        this.maxLSN = value;
    }

    /**
     * 获取indexPath属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIndexPath() {
        return indexPath;
    }

    /**
     * 设置indexPath属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setIndexPath(String value) {
        this.indexPath = value;
    }

    /**
     * 获取indexName属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * 设置indexName属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setIndexName(String value) {
        this.indexName = value;
    }

    /**
     * 获取isFinal属性的值。
     * 
     */
    public boolean isIsFinal() {
        return isFinal;
    }

    /**
     * 设置isFinal属性的值。
     * 
     */
    public void setIsFinal(boolean value) {
        this.isFinal = value;
    }

}
