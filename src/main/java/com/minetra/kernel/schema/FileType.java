package com.minetra.kernel.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for file-type complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="file-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="path" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "file-type")
public class FileType {

  /**
   * Typed anyURI in the schema but held as a plain String; its form is not checked here.
   */
  @XmlAttribute(name = "path", required = true)
  @XmlSchemaType(name = "anyURI")
  protected String path;

  /**
   * A primitive int, so an instance that was never set reads as 0.
   */
  @XmlAttribute(name = "id", required = true)
  protected int id;

  /**
   * Gets the value of the path property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getPath() {
    return path;
  }

  /**
   * Sets the value of the path property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setPath(String value) {
    this.path = value;
  }

  /**
   * Gets the value of the id property.
   */
  public int getId() {
    return id;
  }

  /**
   * Sets the value of the id property.
   */
  public void setId(int value) {
    this.id = value;
  }

}
