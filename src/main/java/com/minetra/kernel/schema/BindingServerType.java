/*
 * JAXB binding for a binding-server element of the bootstrap file. Field access maps its single
 * required name attribute, which is read and written through a plain getter and setter.
 */
package com.minetra.kernel.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A node that a segment is bound to, by node name, in the bootstrap file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "binding-server-type")
public class BindingServerType {

  @XmlAttribute(name = "name", required = true)
  protected String name;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }
}
