/*
 * JAXB binding for a replicator element of the bootstrap file. Its required id attribute is mapped
 * by field access with a plain getter and setter.
 */
package com.minetra.kernel.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A replicator registered with the server in the bootstrap file, known by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "replicator-type")
public class ReplicatorType {

  @XmlAttribute(name = "id", required = true)
  protected String id;

  public String getId() {
    return id;
  }

  public void setId(String value) {
    this.id = value;
  }
}
