package com.minetra.lucene.upgrade.configuration.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * index-type complex type 的 Java 类。
 * 
 * <p>
 * 以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="index-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="path" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="isDeleted" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="state" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="isUsable" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="externalName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="blacklist" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="indexInfo" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="rootSegment" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="databaseName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="segmentId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="objectId" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "index-type", propOrder = { "path", "isDeleted", "state", "isUsable", "externalName", "blacklist", "indexInfo",
        "rootSegment" })
public class IndexType {

    // Elements are written in propOrder sequence, and every mapped non-attribute field must stay
    // listed there or building the JAXB context fails. Because path is nillable, a null path is
    // written as an element with xsi:nil="true" instead of being left out, and such an element
    // reads back as null.
    @XmlElement(required = true, nillable = true)
    protected String path;
    // This is a primitive field, so a missing element leaves false and absent cannot be told from
    // false. Field access maps the field, not the isIsDeleted accessor, so renaming the field
    // changes the element name while renaming the accessor changes nothing.
    protected boolean isDeleted;
    // Unlike path, a null state is omitted from the output rather than written as nil.
    @XmlElement(required = true)
    protected String state;
    protected boolean isUsable;
    @XmlElement(required = true)
    protected String externalName;
    // If the blacklist or indexInfo element is missing, the field keeps 0.
    protected long blacklist;
    protected long indexInfo;
    @XmlElement(required = true)
    protected String rootSegment;
    // The four attribute fields go on the index element itself, and propOrder does not govern
    // them.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "databaseName", required = true)
    protected String databaseName;
    @XmlAttribute(name = "segmentId", required = true)
    protected String segmentId;
    // Because objectId is a primitive long, it reads as 0 when the attribute is absent, despite
    // required, unless a validating schema is set.
    @XmlAttribute(name = "objectId", required = true)
    protected long objectId;

    /**
     * 获取path属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPath() {
        return path;
    }

    /**
     * 设置path属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * 获取isDeleted属性的值。
     * 
     */
    public boolean isIsDeleted() {
        return isDeleted;
    }

    /**
     * 设置isDeleted属性的值。
     * 
     */
    public void setIsDeleted(boolean value) {
        this.isDeleted = value;
    }

    /**
     * 获取state属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getState() {
        return state;
    }

    /**
     * 设置state属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setState(String value) {
        this.state = value;
    }

    /**
     * 获取isUsable属性的值。
     * 
     */
    public boolean isIsUsable() {
        return isUsable;
    }

    /**
     * 设置isUsable属性的值。
     * 
     */
    public void setIsUsable(boolean value) {
        this.isUsable = value;
    }

    /**
     * 获取externalName属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getExternalName() {
        return externalName;
    }

    /**
     * 设置externalName属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setExternalName(String value) {
        this.externalName = value;
    }

    /**
     * 获取blacklist属性的值。
     * 
     */
    public long getBlacklist() {
        return blacklist;
    }

    /**
     * 设置blacklist属性的值。
     * 
     */
    public void setBlacklist(long value) {
        this.blacklist = value;
    }

    /**
     * 获取indexInfo属性的值。
     * 
     */
    public long getIndexInfo() {
        return indexInfo;
    }

    /**
     * 设置indexInfo属性的值。
     * 
     */
    public void setIndexInfo(long value) {
        this.indexInfo = value;
    }

    /**
     * 获取rootSegment属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRootSegment() {
        return rootSegment;
    }

    /**
     * 设置rootSegment属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setRootSegment(String value) {
        this.rootSegment = value;
    }

    /**
     * 获取name属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * 设置name属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * 获取databaseName属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * 设置databaseName属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setDatabaseName(String value) {
        this.databaseName = value;
    }

    /**
     * 获取segmentId属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSegmentId() {
        return segmentId;
    }

    /**
     * 设置segmentId属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setSegmentId(String value) {
        this.segmentId = value;
    }

    /**
     * 获取objectId属性的值。
     * 
     */
    public long getObjectId() {
        return objectId;
    }

    /**
     * 设置objectId属性的值。
     * 
     */
    public void setObjectId(long value) {
        this.objectId = value;
    }

}
