/*
 * Base class for schema model objects that each wrap one node of a DtdDocument holding
 * schema-style declarations. It gives subclasses attribute access, creation of elements and
 * attributes in the schema or extension namespace, and searches over the document's declarations,
 * with internalSubsetOnly choosing which declarations are returned. The mutating helpers call
 * clearCaches first, so cached data derived from the schema is rebuilt after a change. equals and
 * hashCode follow the wrapped node, so two wrappers of one node compare equal.
 */
package com.minetra.dom.storage;

import com.minetra.dom.DomElement;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaNode
{
  private Node relatedNode;
  private DtdDocument schemaDoc;
  protected boolean internalSubsetOnly;
  
  protected SchemaNode(Node relatedNode, DtdDocument asDoc, boolean internalSubsetOnly)
  {
    this.relatedNode = relatedNode;
    schemaDoc = asDoc;
    this.internalSubsetOnly = internalSubsetOnly;
  }
  
  public static void throwNotSupported()
  {
    throw new MinetraException(3002);
  }
  
  public Node getRelatedNode()
  {
    return relatedNode;
  }
  
  public DtdDocument getSchemaDoc()
  {
    return schemaDoc;
  }
  
  protected DtdDocument getSchemaDocument()
  {
    return schemaDoc;
  }
  
  protected void setRelatedNode(Node relatedNode)
  {
    this.relatedNode = relatedNode;
  }
  
  protected void setSchemaDoc(DtdDocument anAsDoc)
  {
    schemaDoc = anAsDoc;
  }
  
  /**
   * Marks the string cache of the schema document as pending and empties its pool. A document with
   * no pool skips the second step.
   */
  protected void clearCaches()
  {
    DtdStringCache.markPending(schemaDoc);
    SchemaCache pool = schemaDoc.getPool();
    if (pool != null) {
      pool.clear();
    }
  }
  
  /**
   * Returns null, not the empty string that DOM getAttribute gives for a missing attribute, so
   * callers can tell absent from empty.
   */
  protected String getAttr(String name)
  {
    if (relatedNode != null)
    {
      if (((Element)relatedNode).hasAttribute(name)) {
        return ((Element)relatedNode).getAttribute(name);
      }
      return null;
    }
    return null;
  }
  
  /**
   * Clears the caches even when no node is wrapped. A name with the "ext:" prefix goes to the
   * extension namespace and every other name to the schema namespace.
   */
  protected void setAttr(String name, String value)
  {
    clearCaches();
    if (relatedNode != null) {
      ((Element)relatedNode).setAttributeNS(getNamespaceFor(name), name, value);
    }
  }
  
  protected void removeAttr(String name)
  {
    clearCaches();
    removeNsAttr((Element)getRelatedNode(), name);
  }
  
  public boolean equals(Object baseObj)
  {
    if (this == baseObj) {
      return true;
    }
    if ((baseObj instanceof SchemaNode)) {
      return relatedNode.equals(((SchemaNode)baseObj).getRelatedNode());
    }
    return false;
  }
  
  public int hashCode()
  {
    if (relatedNode != null) {
      return relatedNode.hashCode();
    }
    return super.hashCode();
  }
  
  // Names with the "ext:" prefix belong to the schema extension namespace.
  private String getNamespaceFor(String qualifiedName)
  {
    if (qualifiedName.startsWith("ext:")) {
      return "http://www.x-hive.com/ns/2001/schema-extension";
    }
    return "http://www.w3.org/2001/XMLSchema";
  }
  
  protected Element createElement(String qualifiedName)
  {
    clearCaches();
    Element elt = getSchemaDoc().createElementNS(getNamespaceFor(qualifiedName), qualifiedName);
    
    return elt;
  }
  
  protected Attr createAttribute(Element elt, String qualifiedName, String value)
  {
    clearCaches();
    Attr attribute = getSchemaDoc().createAttributeNS(getNamespaceFor(qualifiedName), qualifiedName);
    
    attribute.setValue(value);
    elt.setAttributeNodeNS(attribute);
    return attribute;
  }
  
  protected void removeNsAttr(Element elt, String qualifiedName)
  {
    clearCaches();
    // Strips the prefix, so "ext:element" becomes "element". A name without a colon gives indexOf
    // -1, so the whole name is used.
    String localName = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
    if (elt.hasAttributeNS(getNamespaceFor(qualifiedName), localName)) {
      elt.removeAttributeNS(getNamespaceFor(qualifiedName), localName);
    }
  }
  
  /**
   * Tries a namespaced lookup first and then falls back to a lookup by qualified name only.
   * Returns null when neither finds the attribute.
   */
  protected String getAttributeValue(Element elt, String qualifiedName)
  {
    if (elt.hasAttributeNS(getNamespaceFor(qualifiedName), qualifiedName)) {
      return elt.getAttributeNS(getNamespaceFor(qualifiedName), qualifiedName);
    }
    if (elt.hasAttribute(qualifiedName)) {
      return elt.getAttribute(qualifiedName);
    }
    return null;
  }
  
  protected Element getSchemaDocumentElement()
  {
    Document doc = getSchemaDoc();
    if (doc != null) {
      return doc.getDocumentElement();
    }
    return null;
  }
  
  /**
   * Linear scan of the declarations; returns the first element declaration whose name matches, or
   * null.
   */
  protected Element findElementDecl(String eltName)
  {
    Iterator<DomElement> declIterator = getSchemaDeclIterator();
    while (declIterator.hasNext())
    {
      Element declaration = declIterator.next();
      if ((declaration.getTagName().equals("element")) && (declaration.getAttribute("name").equals(eltName))) {
        return declaration;
      }
    }
    return null;
  }
  
  /**
   * Collects every attribute declaration whose ext:element value equals eltName, in declaration
   * order.
   */
  protected Iterator<DomElement> findAttributeDecls(String eltName)
  {
    List<DomElement> result = new ArrayList<>();
    Iterator<DomElement> declIterator = getSchemaDeclIterator();
    while (declIterator.hasNext())
    {
      DomElement declaration = declIterator.next();
      if ((declaration.getTagName().equals("attribute")) && (declaration.getAttribute("ext:element").equals(eltName))) {
        result.add(declaration);
      }
    }
    return result.iterator();
  }
  
  protected Iterator<DomElement> getSchemaDeclIterator()
  {
    DtdDocument schemaDoc = getSchemaDoc();
    return schemaDoc.getDeclarations(internalSubsetOnly);
  }
  
  protected Iterator<Element> getElementIterator(Element root)
  {
    List<Element> result = new ArrayList<>();
    if (root != null) {
      collectElements(root, result);
    }
    return result.iterator();
  }
  
  /**
   * Depth-first pre-order walk that skips non-element children. A root r with children a (holding
   * b) and c yields r, a, b, c.
   */
  private void collectElements(Element root, List<Element> result)
  {
    result.add(root);
    
    Node child = root.getFirstChild();
    while (child != null)
    {
      if ((child instanceof Element)) {
        collectElements((Element)child, result);
      }
      child = child.getNextSibling();
    }
  }
  
  public String toString()
  {
    if (getRelatedNode() != null) {
      return getClass().getName() + ": [model " + getRelatedNode().toString() + "]";
    }
    return super.toString();
  }
}
