package com.minetra.kernel.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for index-plugin-type complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="index-plugin-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="factory-class" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "index-plugin-type")
public class IndexPluginType {

  /**
   * Holds the factory class name only as text; nothing here loads or checks the class.
   */
  @XmlAttribute(name = "factory-class", required = true)
  protected String factoryClass;

  /**
   * Required by the schema; nothing in this class checks that it has been set.
   */
  @XmlAttribute(name = "name", required = true)
  protected String name;

  /**
   * Gets the value of the factoryClass property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getFactoryClass() {
    return factoryClass;
  }

  /**
   * Sets the value of the factoryClass property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setFactoryClass(String value) {
    this.factoryClass = value;
  }

  /**
   * Gets the value of the name property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the value of the name property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setName(String value) {
    this.name = value;
  }

}
