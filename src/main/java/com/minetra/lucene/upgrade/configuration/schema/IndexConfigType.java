package com.minetra.lucene.upgrade.configuration.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * indexConfig-type complex type 的 Java 类。
 * 
 * <p>
 * 以下模式片段指定包含在此类中的预期内容。
 * 
 * <pre>
 * &lt;complexType name="indexConfig-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="typeList" maxOccurs="unbounded">
 *           &lt;simpleType>
 *             &lt;list itemType="{http://www.w3.org/2001/XMLSchema}int" />
 *           &lt;/simpleType>
 *         &lt;/element>
 *         &lt;element name="subPathConfig" type="{}subPathConfig-type" maxOccurs="unbounded"/>
 *         &lt;element name="scoreCustomizator" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexConfig-type", propOrder = { "typeList", "subPathConfig", "scoreCustomizator" })
public class IndexConfigType {

    // Without @XmlList, each Integer is written as its own <typeList> element, in list order. A
    // list of 3 and 7 becomes two elements, not one "3 7" value.
    @XmlElement(type = Integer.class)
    protected List<Integer> typeList;
    // With field access the field name gives the element name, so each item is a <subPathConfig>
    // element. propOrder places all of them after every typeList element.
    protected List<SubPathConfigType> subPathConfig;
    // JAXB does not reject a null here unless a schema is set for validation; without one, a null
    // value is simply left out of the output.
    @XmlElement(required = true)
    protected String scoreCustomizator;

    /**
     * Gets the value of the typeList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the
     * typeList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getTypeList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Integer }
     * 
     * 
     * 
     */
    public List<Integer> getTypeList() {
        // The list is created on first access, so this getter never returns null and callers fill
        // the list through it. An empty list writes no typeList elements.
        if (typeList == null) {
            typeList = new ArrayList<Integer>();
        }
        return this.typeList;
    }

    /**
     * Gets the value of the subPathConfig property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the
     * subPathConfig property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSubPathConfig().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link SubPathConfigType }
     * 
     * 
     */
    public List<SubPathConfigType> getSubPathConfig() {
        if (subPathConfig == null) {
            subPathConfig = new ArrayList<SubPathConfigType>();
        }
        return this.subPathConfig;
    }

    /**
     * 获取scoreCustomizator属性的值。
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getScoreCustomizator() {
        return scoreCustomizator;
    }

    /**
     * 设置scoreCustomizator属性的值。
     * 
     * @param value
     *            允许的对象是 {@link String }
     * 
     */
    public void setScoreCustomizator(String value) {
        this.scoreCustomizator = value;
    }

}
