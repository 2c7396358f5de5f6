package com.minetra.kernel.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for segment-type complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="segment-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="file" type="{}file-type" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="binding-server" type="{}binding-server-type" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="temp" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" default="0" />
 *       &lt;attribute name="state" type="{http://www.w3.org/2001/XMLSchema}token" default="read_write" />
 *       &lt;attribute name="usage" type="{http://www.w3.org/2001/XMLSchema}token" default="non_detachable" />
 *       &lt;attribute name="usable" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="library-path" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="library-id" type="{http://www.w3.org/2001/XMLSchema}long" default="-1" />
 *       &lt;attribute name="reserved" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "segment-type", propOrder = {
    "file",
    "bindingServer"
})
public class SegmentType {

  // Stays null until first read or until JAXB fills it; propOrder writes file elements before
  // binding-server elements.
  protected List<FileType> file;

  // The XML element name binding-server differs from the field name, so it is given here.
  @XmlElement(name = "binding-server")
  protected List<BindingServerType> bindingServer;

  // The segment id is text here, unlike the int id of FileType.
  @XmlAttribute(name = "id", required = true)
  protected String id;

  // The optional attributes are boxed so that an absent attribute stays null and the getter can
  // return the schema default.
  @XmlAttribute(name = "temp")
  protected Boolean temp;

  @XmlAttribute(name = "version")
  protected Integer version;

  // The adapter trims leading and trailing whitespace and collapses inner runs to one space when
  // reading, as the token type requires.
  @XmlAttribute(name = "state")
  @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
  @XmlSchemaType(name = "token")
  protected String state;

  @XmlAttribute(name = "usage")
  @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
  @XmlSchemaType(name = "token")
  protected String usage;

  @XmlAttribute(name = "usable")
  protected Boolean usable;

  // Has no default, so getLibraryPath returns null when the attribute is absent.
  @XmlAttribute(name = "library-path")
  protected String libraryPath;

  // Absent means -1, which getLibraryId supplies.
  @XmlAttribute(name = "library-id")
  protected Long libraryId;

  @XmlAttribute(name = "reserved")
  protected Boolean reserved;

  /**
   * Gets the value of the file property.
   * <p/>
   * <p/>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the file property.
   * <p/>
   * <p/>
   * For example, to add a new item, do as follows:
   * <p/>
   * <pre>
   *    getFile().add(newItem);
   * </pre>
   * <p/>
   * <p/>
   * <p/>
   * Objects of the following type(s) are allowed in the list
   * {@link FileType }
   */
  public List<FileType> getFile() {
    // Created on first use, so callers never see null; with no file elements the list is empty.
    if (file == null) {
      file = new ArrayList<FileType>();
    }
    return this.file;
  }

  /**
   * Gets the value of the bindingServer property.
   * <p/>
   * <p/>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the bindingServer property.
   * <p/>
   * <p/>
   * For example, to add a new item, do as follows:
   * <p/>
   * <pre>
   *    getBindingServer().add(newItem);
   * </pre>
   * <p/>
   * <p/>
   * <p/>
   * Objects of the following type(s) are allowed in the list
   * {@link BindingServerType }
   */
  public List<BindingServerType> getBindingServer() {
    // Created on first use, so callers never see null; with no binding-server elements the list is
    // empty.
    if (bindingServer == null) {
      bindingServer = new ArrayList<BindingServerType>();
    }
    return this.bindingServer;
  }

  /**
   * Gets the value of the id property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getId() {
    return id;
  }

  /**
   * Sets the value of the id property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setId(String value) {
    this.id = value;
  }

  /**
   * Gets the value of the temp property.
   *
   * @return possible object is
   *         {@link Boolean }
   */
  public boolean isTemp() {
    // An absent attribute means false, the schema default.
    if (temp == null) {
      return false;
    } else {
      return temp;
    }
  }

  /**
   * Sets the value of the temp property.
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public void setTemp(Boolean value) {
    this.temp = value;
  }

  /**
   * Gets the value of the version property.
   *
   * @return possible object is
   *         {@link Integer }
   */
  public int getVersion() {
    // An absent attribute means 0, the schema default.
    if (version == null) {
      return 0;
    } else {
      return version;
    }
  }

  /**
   * Sets the value of the version property.
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public void setVersion(Integer value) {
    this.version = value;
  }

  /**
   * Gets the value of the state property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getState() {
    // An absent attribute means read_write, the schema default; setState(null) brings the default
    // back.
    if (state == null) {
      return "read_write";
    } else {
      return state;
    }
  }

  /**
   * Sets the value of the state property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setState(String value) {
    this.state = value;
  }

  /**
   * Gets the value of the usage property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getUsage() {
    // An absent attribute means non_detachable, the schema default.
    if (usage == null) {
      return "non_detachable";
    } else {
      return usage;
    }
  }

  /**
   * Sets the value of the usage property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setUsage(String value) {
    this.usage = value;
  }

  /**
   * Gets the value of the usable property.
   *
   * @return possible object is
   *         {@link Boolean }
   */
  public boolean isUsable() {
    // An absent attribute means true, the schema default.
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
   * Gets the value of the libraryPath property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getLibraryPath() {
    return libraryPath;
  }

  /**
   * Sets the value of the libraryPath property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setLibraryPath(String value) {
    this.libraryPath = value;
  }

  /**
   * Gets the value of the libraryId property.
   *
   * @return possible object is
   *         {@link Long }
   */
  public long getLibraryId() {
    // An absent attribute means -1, the schema default.
    if (libraryId == null) {
      return -1;
    } else {
      return libraryId;
    }
  }

  /**
   * Sets the value of the libraryId property.
   *
   * @param value allowed object is
   *              {@link Long }
   */
  public void setLibraryId(Long value) {
    this.libraryId = value;
  }

  /**
   * Gets the value of the reserved property.
   *
   * @return possible object is
   *         {@link Boolean }
   */
  public boolean isReserved() {
    // An absent attribute means false, the schema default.
    if (reserved == null) {
      return false;
    } else {
      return reserved;
    }
  }

  /**
   * Sets the value of the reserved property.
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public void setReserved(Boolean value) {
    this.reserved = value;
  }

}
