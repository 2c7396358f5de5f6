package com.minetra.kernel.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the set of classes.
 * <p/>
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

  /**
   * The empty namespace URI matches the schema's unqualified server element.
   */
  private final static QName _Server_QNAME = new QName("", "server");

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.minetra.kernel.schema
   */
  public ObjectFactory() {
  }

  /**
   * Each create method only constructs an empty instance; required fields must be set by the
   * caller.
   */
  public ReplicatorType createReplicatorType() {
    return new ReplicatorType();
  }

  public LogType createLogType() {
    return new LogType();
  }

  public ServerType createServerType() {
    return new ServerType();
  }

  public DatabaseType createDatabaseType() {
    return new DatabaseType();
  }

  public NodeType createNodeType() {
    return new NodeType();
  }

  public IndexPluginType createIndexPluginType() {
    return new IndexPluginType();
  }

  public FileType createFileType() {
    return new FileType();
  }

  public SegmentType createSegmentType() {
    return new SegmentType();
  }

  public BindingServerType createBindingServerType() {
    return new BindingServerType();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ServerType }{@code >}
   */
  @XmlElementDecl(namespace = "", name = "server")
  public JAXBElement<ServerType> createServer(ServerType value) {
    // Wraps a ServerType as the root server element, with a null scope meaning a global
    // declaration.
    return new JAXBElement<ServerType>(_Server_QNAME, ServerType.class,
        null, value);
  }

}
