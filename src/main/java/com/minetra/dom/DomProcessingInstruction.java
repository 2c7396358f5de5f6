/*
 * Represents an XML processing instruction stored in a page slot and exposes it as a W3C
 * ProcessingInstruction. The data is the stored value, and the target serves as node name,
 * expanded name and QName local part. createPI and setData replace a null argument with an empty
 * string before storing it. Parent and sibling links are set through package-level setters and
 * read back through the matching getters.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.kernel.Page;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ReportPrinter;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/** A default PI node corresponds to a standard W3C ProcessingInstruction.
 */

public class DomProcessingInstruction extends DomProcessingInstructionStore implements ProcessingInstruction {

  DomProcessingInstruction(Page thePage, int theSlot) {
    super(thePage, theSlot);
  }

  /**
   * A null target or null data is stored as an empty string, so the getters built on them do not
   * see null from this path.
   */
  static DomProcessingInstruction createPI(DomDocument theOwnerDocument, String target, String data) {
    if (target == null) {
      target = "";
    }
    if (data == null) {
      data = "";
    }
    return createDomProcessingInstruction(theOwnerDocument, 2, 4, target, data);
  }

  public DomDocument getOwnerDomDocument() {
    return getOwnerObject();
  }

  void setParentNode(DomNode newParentNode) {
    setParentRef(newParentNode);
  }

  void setNextSibling(DomNode newNextSibling) {
    setNextSiblingRef(newNextSibling);
  }

  void setPreviousSibling(DomNode newPreviousSibling) {
    setPrevSiblingRef(newPreviousSibling);
  }

  public DomNode getParentNodeInternal() {
    return getParentRef();
  }

  /**
   * A new empty list is returned on each call, so a processing instruction never reports child
   * nodes.
   */
  public MinetraNodeListIf getChildNodes() {
    return new DomEmptyChildNodesList();
  }

  public DomNode getNextSibling() {
    return getNextSiblingRef();
  }

  public DomNode getPreviousSibling() {
    return getPrevSiblingRef();
  }

  public String getData() {
    return getValue();
  }

  public short getNodeType() {
    return Node.PROCESSING_INSTRUCTION_NODE;
  }

  public void setData(String data) {
    // The read-only check runs before the null substitution and the write, so if it throws,
    // nothing is stored.
    checkReadOnly();
    if (data == null) {
      data = "";
    }
    setValue(data);
  }

  /* virtual */
  public String getBaseURI(boolean ignoreXmlBase) {
    // The base URI comes from the parent; a node without a parent returns null.
    DomNode parent = getParentNode();
    if (parent != null) {
      return parent.getBaseURI(ignoreXmlBase);
    }
    return null;
  }

  /* virtual */
  public DomProcessingInstruction createCopy(DomDocument owner) {
    // The copy is built by the given owner's factory, so it is created in that document rather
    // than in this node's own document.
    return owner.createProcessingInstruction(getTarget(), getData());
  }

  public String getExpandedNodeName() {
    return getTarget();
  }

  public String getNodeName() {
    return getTarget();
  }

  public String getNodeValue() {
    return getData();
  }

  public void setNodeValue(String data) {
    setData(data);
  }

  public String asString() {
    return getData();
  }

  public short getBaseType() {
    return MinetraXQueryValueIf.STRING;
  }

  public short getActualType() {
    return MinetraXQueryValueIf.STRING;
  }

  public String getTextValue() {
    return getData();
  }

  public String debugString() {
    // Data longer than ten characters is cut to its first ten plus "...". For example, target "t"
    // with data "abcdefghijkl" gives "<?t abcdefghij...?>".
    String d = getData();
    if (d.length() > 10) {
      d = d.substring(0, 10) + "...";
    }
    return "<?" + getTarget() + " " + d + "?>";
  }

  public QName getQName() {
    return new QName(getTarget());
  }  

  /**
   * 
   * Internal administration
   */

  public boolean checkDomNodeConsistency(DomNode inputParam, ReportPrinter cout) {
    // The check only reads data and target. Any Throwable from those reads is reported and turns
    // the result false.
    boolean checkSuccessful = true;
    try {
      getData();
      getTarget();
    } catch (Throwable e) {
      printDomNodeErrorMessage("PI node", e, cout);
      checkSuccessful = false;
    }
    return checkSuccessful;
  }

}
