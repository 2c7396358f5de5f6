/*
 * Holds one sub-path indexing setting bound to the subPathConfig-type XML complex type: a required
 * xpath string plus ten primitive flags and values. Because of field access, JAXB reads and writes
 * the fields directly in the element order given by propOrder, so the getters and setters serve
 * only Java callers. Instances come from ObjectFactory.createSubPathConfigType and sit in the live
 * subPathConfig list of IndexConfigType. No method validates or combines values; each accessor
 * reads or writes exactly one field.
 */
package com.minetra.lucene.upgrade.configuration.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * subPathConfig-type complex type 的 Java 类。
 * 
 * <p>
 * 以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="subPathConfig-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="xpath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="isValueIndexed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isTokenized" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isReturnable" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="isPositionIndexed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isGetAllTokenForDescendants" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="boostValue" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="isReversable" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isCompressed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="hasStartEndMarkers" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subPathConfig-type", propOrder = { "xpath", "isValueIndexed", "isTokenized", "isReturnable", "type",
        "isPositionIndexed", "isGetAllTokenForDescendants", "boostValue", "isReversable", "isCompressed", "hasStartEndMarkers" })
public class SubPathConfigType {

    // This is the only field marked required and the only reference-typed one, so it is the only
    // field that can be null; it stays null until unmarshalling or setXpath supplies a value.
    @XmlElement(required = true)
    protected String xpath;
    // Primitive fields cannot be null; if an object is built in code and a flag is never set, it
    // stays false, and that false is what gets marshalled.
    protected boolean isValueIndexed;
    protected boolean isTokenized;
    protected boolean isReturnable;
    // Holds a plain int with no range check here; any value, including zero or negatives, passes
    // through unchanged.
    protected int type;
    protected boolean isPositionIndexed;
    protected boolean isGetAllTokenForDescendants;
    // Defaults to 0.0f when never set, and any float is stored as given, including NaN or negative
    // values.
    protected float boostValue;
    protected boolean isReversable;
    protected boolean isCompressed;
    // Last entry in propOrder, so it is the last element written inside each subPathConfig
    // element.
    protected boolean hasStartEndMarkers;

    /**
     * 获取xpath属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getXpath() {
        // Returns null for an instance whose xpath was never set, so callers should check before
        // using it.
        return xpath;
    }

    /**
     * 设置xpath属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setXpath(String value) {
        // Accepts null and stores the string as given, with no trimming or checks.
        this.xpath = value;
    }

    /**
     * 获取isValueIndexed属性的值。
     * 
     */
    public boolean isIsValueIndexed() {
        // The getter name puts the JavaBeans boolean prefix "is" in front of a field already named
        // isValueIndexed; the XML binding does not depend on this name because it uses the fields.
        return isValueIndexed;
    }

    /**
     * 设置isValueIndexed属性的值。
     * 
     */
    public void setIsValueIndexed(boolean value) {
        this.isValueIndexed = value;
    }

    /**
     * 获取isTokenized属性的值。
     * 
     */
    public boolean isIsTokenized() {
        return isTokenized;
    }

    /**
     * 设置isTokenized属性的值。
     * 
     */
    public void setIsTokenized(boolean value) {
        this.isTokenized = value;
    }

    /**
     * 获取isReturnable属性的值。
     * 
     */
    public boolean isIsReturnable() {
        return isReturnable;
    }

    /**
     * 设置isReturnable属性的值。
     * 
     */
    public void setIsReturnable(boolean value) {
        this.isReturnable = value;
    }

    /**
     * 获取type属性的值。
     * 
     */
    public int getType() {
        // Returns the raw stored int, with no mapping to any named constant.
        return type;
    }

    /**
     * 设置type属性的值。
     * 
     */
    public void setType(int value) {
        this.type = value;
    }

    /**
     * 获取isPositionIndexed属性的值。
     * 
     */
    public boolean isIsPositionIndexed() {
        return isPositionIndexed;
    }

    /**
     * 设置isPositionIndexed属性的值。
     * 
     */
    public void setIsPositionIndexed(boolean value) {
        this.isPositionIndexed = value;
    }

    /**
     * 获取isGetAllTokenForDescendants属性的值。
     * 
     */
    public boolean isIsGetAllTokenForDescendants() {
        return isGetAllTokenForDescendants;
    }

    /**
     * 设置isGetAllTokenForDescendants属性的值。
     * 
     */
    public void setIsGetAllTokenForDescendants(boolean value) {
        this.isGetAllTokenForDescendants = value;
    }

    /**
     * 获取boostValue属性的值。
     * 
     */
    public float getBoostValue() {
        return boostValue;
    }

    /**
     * 设置boostValue属性的值。
     * 
     */
    public void setBoostValue(float value) {
        this.boostValue = value;
    }

    /**
     * 获取isReversable属性的值。
     * 
     */
    public boolean isIsReversable() {
        return isReversable;
    }

    /**
     * 设置isReversable属性的值。
     * 
     */
    public void setIsReversable(boolean value) {
        this.isReversable = value;
    }

    /**
     * 获取isCompressed属性的值。
     * 
     */
    public boolean isIsCompressed() {
        return isCompressed;
    }

    /**
     * 设置isCompressed属性的值。
     * 
     */
    public void setIsCompressed(boolean value) {
        this.isCompressed = value;
    }

    /**
     * 获取hasStartEndMarkers属性的值。
     * 
     */
    public boolean isHasStartEndMarkers() {
        return hasStartEndMarkers;
    }

    /**
     * 设置hasStartEndMarkers属性的值。
     * 
     */
    public void setHasStartEndMarkers(boolean value) {
        // Like every setter here, writes only its own field, so changing one flag never alters
        // another.
        this.hasStartEndMarkers = value;
    }

}
