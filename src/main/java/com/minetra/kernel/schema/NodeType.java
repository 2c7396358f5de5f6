/*
 * JAXB binding for a node element of the bootstrap file. Fields are mapped directly: name is a
 * required attribute, host and port are optional ones, and the log child elements fill the list in
 * document order. getLog creates the list lazily and returns the live list, so callers add entries
 * to it, since there is no setter.
 */
package com.minetra.kernel.schema;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A node of the server in the bootstrap file: its name, host and port, and its log directories.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "node-type", propOrder = {
    "log"
})
public class NodeType {

  // Stays null until first read or until JAXB fills it.
  protected List<LogType> log;

  @XmlAttribute(name = "name", required = true)
  protected String name;

  @XmlAttribute(name = "host")
  protected String host;

  // Absent for a node without its own listener port.
  @XmlAttribute(name = "port")
  protected Integer port;

  public List<LogType> getLog() {
    if (log == null) {
      log = new ArrayList<LogType>();
    }
    return this.log;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String value) {
    this.host = value;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer value) {
    this.port = value;
  }
}
