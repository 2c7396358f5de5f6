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
 * <p>Java class for server-type complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="server-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="node" type="{}node-type" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="replicator" type="{}replicator-type" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="database" type="{}database-type" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="index-plugin" type="{}index-plugin-type" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}token" />
 *       &lt;attribute name="lsn" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="pagesize" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedShort" />
 *       &lt;attribute name="license" use="required" type="{http://www.w3.org/2001/XMLSchema}token" />
 *       &lt;attribute name="passwd" use="required" type="{http://www.w3.org/2001/XMLSchema}token" />
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" default="" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server-type", propOrder = {
    "node",
    "replicator",
    "database",
    "indexPlugin"
})
public class ServerType {

  // The lists stay null until first read or until JAXB fills them; propOrder writes node,
  // replicator, database, then index-plugin.
  protected List<NodeType> node;

  protected List<ReplicatorType> replicator;

  protected List<DatabaseType> database;

  // The XML element name index-plugin differs from the field name, so it is given here.
  @XmlElement(name = "index-plugin")
  protected List<IndexPluginType> indexPlugin;

  // The adapter trims and collapses whitespace when reading, as the token type requires.
  @XmlAttribute(name = "version", required = true)
  @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
  @XmlSchemaType(name = "token")
  protected String version;

  // Required, so it is held as a primitive; an instance that was never set reads as 0.
  @XmlAttribute(name = "lsn", required = true)
  protected long lsn;

  // unsignedShort covers 0 to 65535, which fits in an int.
  @XmlAttribute(name = "pagesize", required = true)
  @XmlSchemaType(name = "unsignedShort")
  protected int pagesize;

  // Whitespace is collapsed when reading, as for the other token attributes.
  @XmlAttribute(name = "license", required = true)
  @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
  @XmlSchemaType(name = "token")
  protected String license;

  // Whitespace is collapsed when reading, as for the other token attributes.
  @XmlAttribute(name = "passwd", required = true)
  @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
  @XmlSchemaType(name = "token")
  protected String passwd;

  // Optional; getId supplies the schema default when it is absent.
  @XmlAttribute(name = "id")
  protected String id;

  /**
   * Gets the value of the node property.
   * <p/>
   * <p/>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the node property.
   * <p/>
   * <p/>
   * For example, to add a new item, do as follows:
   * <p/>
   * <pre>
   *    getNode().add(newItem);
   * </pre>
   * <p/>
   * <p/>
   * <p/>
   * Objects of the following type(s) are allowed in the list
   * {@link NodeType }
   */
  public List<NodeType> getNode() {
    // Created on first use, so callers never see null; with no node elements the list is empty.
    if (node == null) {
      node = new ArrayList<NodeType>();
    }
    return this.node;
  }

  /**
   * Gets the value of the replicator property.
   * <p/>
   * <p/>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the replicator property.
   * <p/>
   * <p/>
   * For example, to add a new item, do as follows:
   * <p/>
   * <pre>
   *    getReplicator().add(newItem);
   * </pre>
   * <p/>
   * <p/>
   * <p/>
   * Objects of the following type(s) are allowed in the list
   * {@link ReplicatorType }
   */
  public List<ReplicatorType> getReplicator() {
    // Created on first use, so callers never see null.
    if (replicator == null) {
      replicator = new ArrayList<ReplicatorType>();
    }
    return this.replicator;
  }

  /**
   * Gets the value of the database property.
   * <p/>
   * <p/>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the database property.
   * <p/>
   * <p/>
   * For example, to add a new item, do as follows:
   * <p/>
   * <pre>
   *    getDatabase().add(newItem);
   * </pre>
   * <p/>
   * <p/>
   * <p/>
   * Objects of the following type(s) are allowed in the list
   * {@link DatabaseType }
   */
  public List<DatabaseType> getDatabase() {
    // Created on first use, so callers never see null.
    if (database == null) {
      database = new ArrayList<DatabaseType>();
    }
    return this.database;
  }

  /**
   * Gets the value of the indexPlugin property.
   * <p/>
   * <p/>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the indexPlugin property.
   * <p/>
   * <p/>
   * For example, to add a new item, do as follows:
   * <p/>
   * <pre>
   *    getIndexPlugin().add(newItem);
   * </pre>
   * <p/>
   * <p/>
   * <p/>
   * Objects of the following type(s) are allowed in the list
   * {@link IndexPluginType }
   */
  public List<IndexPluginType> getIndexPlugin() {
    // Created on first use, so callers never see null.
    if (indexPlugin == null) {
      indexPlugin = new ArrayList<IndexPluginType>();
    }
    return this.indexPlugin;
  }

  /**
   * Gets the value of the version property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getVersion() {
    return version;
  }

  /**
   * Sets the value of the version property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setVersion(String value) {
    this.version = value;
  }

  /**
   * Gets the value of the lsn property.
   */
  public long getLsn() {
    return lsn;
  }

  /**
   * Sets the value of the lsn property.
   */
  public void setLsn(long value) {
    this.lsn = value;
  }

  /**
   * Gets the value of the pagesize property.
   */
  public int getPagesize() {
    return pagesize;
  }

  /**
   * Sets the value of the pagesize property.
   */
  public void setPagesize(int value) {
    this.pagesize = value;
  }

  /**
   * Gets the value of the license property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getLicense() {
    return license;
  }

  /**
   * Sets the value of the license property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setLicense(String value) {
    this.license = value;
  }

  /**
   * Gets the value of the passwd property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getPasswd() {
    return passwd;
  }

  /**
   * Sets the value of the passwd property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setPasswd(String value) {
    this.passwd = value;
  }

  /**
   * Gets the value of the id property.
   *
   * @return possible object is
   *         {@link String }
   */
  public String getId() {
    // An absent attribute gives the schema default, so a missing id cannot be told apart from one
    // written as an empty value.
    if (id == null) {
      return "";
    } else {
      return id;
    }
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

}
