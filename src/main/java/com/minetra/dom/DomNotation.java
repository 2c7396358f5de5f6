package com.minetra.dom;

import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.util.ReportPrinter;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * The <code>Notation</code> interface in the DOM Core represents a notation declared in the DTD. A
 * notation either declares, by name, the format of an unparsed entity, see <a
 * href='http://www.w3.org/TR/REC-xml#Notations'>section 4.7 of the XML 1.0
 * specification</a>, or is used for formal declaration of Processing Instruction targets, see <a
 * href='http://www.w3.org/TR/REC-xml#sec-pi'>section 2.6 of the XML 1.0 specification</a>. The
 * <code>nodeName</code> attribute inherited from <code>Node</code> is set to the declared notation
 * name. 
 */

public class DomNotation extends DomNotationStore implements Notation {

  DomNotation(Page page, int slotNumber) {
    super(page, slotNumber);
  }

  /** Creates a new notation without a public identifier */
  static public DomNotation createNotation(DomDocument theOwnerDocument, String theName, String theSystemID) {
    // Delegates with a null public ID; only the name and system ID are set.
    return createNotation(theOwnerDocument, theName, null, theSystemID);
  }

  static public DomNotation createNotation(DomDocument theOwnerDocument, String theName, String thePublicID, String theSystemID) {
    // The store factory takes the system ID before the public ID, so the two are passed in the
    // opposite order to this method's parameters.
    return createDomNotation(theOwnerDocument, 2, 8, theName, theSystemID, thePublicID);
  }

  public short getNodeType() {
    return Node.NOTATION_NODE;
  }

  /* virtual */
  public String getBaseURI(boolean ignoreXmlBase) {
    // A notation has no parent in the tree, so its base URI always comes from the owning document.
    return getOwnerDomDocument().getBaseURI(ignoreXmlBase);
  }

  /* virtual */
  public DomNotation createCopy(DomDocument owner) {
    return createNotation(owner, getName(), getPublicId(), getSystemId());
  }

  /* virtual */
  public String getNodeName() {
    return getName();
  }

  /* virtual */
  public DomDocument getOwnerDomDocument() {
    return getOwnerObject();
  }

  /* virtual */
  public String getNodeValue() {
    return null;
  }

  /* virtual */
  public boolean getReadOnly() {
    // Notation nodes are always reported read-only.
    return true;
  }

  public QName getQName() {
    return new QName(getName());
  }  

  /**
   * 
   * Internal administration
   */

  public boolean checkDomNodeConsistency(DomNode inputParam, ReportPrinter cout) {
    boolean checkSuccessful = true;
    try {
      // The caller must pass the expected owning document; null or any other document is reported
      // as a wrong owner.
      DomDocument owner = (DomDocument) inputParam;
      DomDocument actualOwner = getOwnerDomDocument();
      if (owner == null || !owner.equals(actualOwner)) {
        cout.println("notation node : " + toString() + " has incorrect document owner : " + actualOwner);
        checkSuccessful = false;
      }
      // These reads only surface storage errors; any Throwable is turned into a failed check
      // instead of being thrown.
      getNodeName();
      getSystemId();
      getPublicId();
    } catch (Throwable e) {
      printDomNodeErrorMessage("notation node", e, cout);
      checkSuccessful = false;
    }
    return checkSuccessful;
  }

  public void corruptNode(Segment.SegmentCorruptionType corruptionType) {
    // Only this corruption type changes the page; every other type leaves it untouched.
    if (corruptionType == Segment.SegmentCorruptionType.CORRUPT_DOM_NOTATION_NODE) {
      Page page = getPage();
      byte[] page_data = page.getDataReadWrite();
      int position = getOffset(page_data, getSlot());
      // The slot offset leads to a stored position; the int written two bytes past it goes
      // straight into the read-write page data.
      position = Page.readUnsignedShort(page_data, position);
      position += 2;
      packInt(page_data, position, 10000);
    }
  }   

}
