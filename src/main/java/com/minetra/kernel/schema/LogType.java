package com.minetra.kernel.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for log-type complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="log-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="path" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       &lt;attribute name="usable" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="primary" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}long" default="0" />
 *       &lt;attribute name="keep-log-files" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "log-type")
public class LogType {

  /**
   * Typed anyURI in the schema but held as a plain String; its form is not checked here.
   */
  @XmlAttribute(name = "path", required = true)
  @XmlSchemaType(name = "anyURI")
  protected String path;

  /**
   * The optional attributes are boxed so that an absent attribute stays null and the getter can
   * supply the schema default.
   */
  @XmlAttribute(name = "usable")
  protected Boolean usable;

  @XmlAttribute(name = "primary")
  protected Boolean primary;

  @XmlAttribute(name = "id")
  protected Long id;

  /**
   * Required, so it is held as a primitive; an instance that was never set reads as false.
   */
  @XmlAttribute(name = "keep-log-files", required = true)
  protected boolean keepLogFiles;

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
   * Gets the value of the usable property.
   *
   * @return possible object is
   *         {@link Boolean }
   */
  public boolean isUsable() {
    // An absent attribute means true, the schema default; setUsable(null) brings the default back.
    if (usable == null) {
      return true;
    } else {
      return usable;
    }
  }

  /**
   * Sets the value of the usable property.
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public void setUsable(Boolean value) {
    this.usable = value;
  }

  /**
   * Gets the value of the primary property.
   *
   * @return possible object is
   *         {@link Boolean }
   */
  public boolean isPrimary() {
    // An absent attribute means true, the schema default.
    if (primary == null) {
      return true;
    } else {
      return primary;
    }
  }

  /**
   * Sets the value of the primary property.
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public void setPrimary(Boolean value) {
    this.primary = value;
  }

  /**
   * Gets the value of the id property.
   *
   * @return possible object is
   *         {@link Long }
   */
  public long getId() {
    // An absent attribute means 0, the schema default.
    if (id == null) {
      return 0;
    } else {
      return id;
    }
  }

  /**
   * Sets the value of the id property.
   *
   * @param value allowed object is
   *              {@link Long }
   */
  public void setId(Long value) {
    this.id = value;
  }

  /**
   * Gets the value of the keepLogFiles property.
   */
  public boolean isKeepLogFiles() {
    return keepLogFiles;
  }

  /**
   * Sets the value of the keepLogFiles property.
   */
  public void setKeepLogFiles(boolean value) {
    this.keepLogFiles = value;
  }

}
