package com.minetra.core.index.external.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for subPathConfig-type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="subPathConfig-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="xpath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="boostValue" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="subPathOption" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subPathConfig-type", propOrder = {
    "xpath",
    "type",
    "boostValue",
    "subPathOption"
})
public class SubPathConfigType {

    // Required by the schema, yet null until set.
    @XmlElement(required = true)
    protected String xpath;
    // Both fields are primitives, so they cannot represent absence. They always marshal, as 0 and
    // 0.0 if never set.
    protected int type;
    protected float boostValue;
    // Each option is whitespace-collapsed like xs:token on unmarshal, so " x  y" is read as "x y".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected List<String> subPathOption;

    /**
     * Gets the value of the xpath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getXpath() {
        return xpath;
    }

    /**
     * Sets the value of the xpath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setXpath(String value) {
        this.xpath = value;
    }

    /**
     * Gets the value of the type property.
     * 
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     */
    public void setType(int value) {
        this.type = value;
    }

    /**
     * Gets the value of the boostValue property.
     * 
     */
    public float getBoostValue() {
        return boostValue;
    }

    /**
     * Sets the value of the boostValue property.
     * 
     */
    public void setBoostValue(float value) {
        this.boostValue = value;
    }

    /**
     * Gets the value of the subPathOption property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the subPathOption property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSubPathOption().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getSubPathOption() {
        // Lazily created live list that is never null, so add options through it.
        if (subPathOption == null) {
            subPathOption = new ArrayList<String>();
        }
        return this.subPathOption;
    }

}
