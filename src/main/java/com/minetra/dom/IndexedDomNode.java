package com.minetra.dom;

import com.minetra.core.Loggers;
import com.minetra.core.VersionContext;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.IndexAdder;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.core.index.IndexUpdater;
import com.minetra.core.index.LibraryIndexList;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.storage.DtdDocument;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.ReportPrinter;
import com.minetra.util.XmlNameValidator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_5_11.XPointers;

import org.slf4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class IndexedDomNode extends DomBasicLibraryChild {

  private static final Logger LOGGER = Loggers.getCoreLogger();

  public static IndexedDomNode fromPageSlot(Page page, int slot) {
    // Throws ClassCastException when the stored node is not an IndexedDomNode.
    return (IndexedDomNode) fromPage(page, slot);
  }

  public static IndexedDomNode fromPageSlotType(Page page, int slot, int type) {
    return (IndexedDomNode) fromPageWithType(page, slot, type);
  }

  public IndexedDomNode(Page page, int slot) {
    super(page, slot);
  }

  public IndexedDomNode(Page page, int slot, VersionContext versionContext) {
    super(page, slot, versionContext);
  }
  public SegmentBase getSegmentRefs() {
    return getSegmentRef();
  }

  /**
   * Create a document type with the given qualified name and no public or system id.
   *
   * @param qualifiedName the Qualified Name
   */
  public final DomDocumentType createDocumentType(String qualifiedName) {
    return createDocumentTypeWithIds(qualifiedName, null, null);
  }

  /**
   * This creates a doctype class with the given name and public/system identifiers.
   *
   * @param qualifiedName the qualified name
   * @param publicId the DTD public id
   * @param systemId the DTD system id
   * @return the created document type
   */
  public DomDocumentType createDocumentTypeWithIds(String qualifiedName, String publicId, String systemId) {
    // The name is always checked under XML 1.0 rules here, before the doctype is created.
    checkQualifiedName(qualifiedName, true);
    DomDocumentType docType = DomDocumentType.create(this, qualifiedName, publicId, systemId);
    docType.markInitialized();
    return docType;
  }

  static final void checkTagName(String name, boolean version10) {
    if (!XmlNameValidator.isValidName(name, version10)) {
      throw new DOMException(
          DOMException.INVALID_CHARACTER_ERR, "invalid character in tagname: " + name);
    }
  }

  /**
   * Checks whether the prefix of the qualified name fits the namespaceURI.
   * Throws an NAMESPACE_ERR DOMException if that is not the case
   */
  static final void checkNamespaceOfName(
      String namespaceURI, String qualifiedName, boolean attribute) {
    boolean mustBeXmlnsNamespace = false;
    // A prefix requires a namespace URI, and prefix xml requires the XML namespace. Prefix xmlns,
    // or an attribute named exactly xmlns, requires the xmlns namespace, and that namespace is
    // allowed for nothing else.
    String prefix = SchemaTypeNode.getPrefixFromQName(qualifiedName);
    if (prefix == null) {
      if (attribute && "xmlns".equals(qualifiedName)) {
        mustBeXmlnsNamespace = true;
      }
    } else {
      if (namespaceURI == null) {
        throw new DOMException(DOMException.NAMESPACE_ERR, "Missing namespaceURI for prefix: " + prefix);
      }
      if (prefix.equals("xml") && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
        throw new DOMException(DOMException.NAMESPACE_ERR, "namespace error for prefix xml");
      }
      mustBeXmlnsNamespace = "xmlns".equals(prefix);
    }
    boolean isXmlnsNamespace = "http://www.w3.org/2000/xmlns/".equals(namespaceURI);
    if (mustBeXmlnsNamespace != isXmlnsNamespace) {
      throw new DOMException(DOMException.NAMESPACE_ERR, "namespace error for prefix xmlns");
    }
  }
  /**
   * Checks whether the given qualified name contains valid characters, as described in the XML W3C
   * specifications. Throws an INVALID_CHARACTER_ERR exception when qualifiedName contains invalid
   * characters, and a NAMESPACE_ERR exception when it is a valid name but no valid qualified name.
   */
  static final void checkQualifiedName(String qualifiedName, boolean version10) {
    // The name check is run second only to choose the error code. Invalid characters give
    // INVALID_CHARACTER_ERR, and a valid name that is no qualified name gives NAMESPACE_ERR.
    if (!XmlNameValidator.isValidQName(qualifiedName, version10)) {
      if (!XmlNameValidator.isValidName(qualifiedName, version10)) {
        throw new DOMException(
            DOMException.INVALID_CHARACTER_ERR,
            "invalid character in qualified name: " + qualifiedName);
      } else {
        throw new DOMException(
            DOMException.NAMESPACE_ERR, "Malformed qualified name: " + qualifiedName);
      }
    }
  }
  /** Binds the given NameBase to this node. */
  abstract void bindNameBase(Namebase nameBase);

  /**
   * Gives this node a NameBase: the one of the owner library when this node locks with its
   * parent, otherwise a newly created one.
   *
   * @param ownerLibrary The owner library, or null.
   * @param temporary Whether a temporary NameBase is created.
   */
  public void attachToLibrary(DomLibrary ownerLibrary, boolean temporary) {
    if (this instanceof DtdDocument
        && ((DtdDocument) this).isExternalSubset()
        && ownerLibrary == null) {
      // an external subset without owner library gets no NameBase
      return;
    }

    Namebase namebase;
    // A node locked with its parent shares the owner library's name base. Other nodes get their
    // own, concurrent only for non-temporary libraries.
    if (ownerLibrary != null && locksWithParent()) {
      namebase = ownerLibrary.nameBase();
    } else {
      boolean concurrent = !temporary && this instanceof DomLibrary;
      namebase = Namebase.createNamebase(this, concurrent, temporary);
    }
    bindNameBase(namebase);
  }

  private void closeIndexList() {
    LibraryIndexList list = getIndexList2();
    if (list != null) {
      list.clear();
    }
  }

  @Override
  public void destroy() {
    closeIndexList();
    // A shared name base belongs to the parent, so only an owned one is released.
    if (!locksWithParent()) {
      nameBase().release();
    }
    super.destroy();
  }

  @Override
  public void addPages(BasicPagesList dbPagesList) {
    addPagesToIndexes(dbPagesList);
    if (!locksWithParent()) {
      nameBase().addPages(dbPagesList);
    }
    super.addPages(dbPagesList);
  }

  @Override
  public boolean verifyAll(ReportPrinter pw) {
    boolean result = checkIndexes(pw);
    if (!locksWithParent()) {
      // The non-short-circuit &= runs every check even after a failure, so all problems get
      // reported.
      result &= nameBase().verify(pw);
    }
    result &= super.verifyAll(pw);
    return result;
  }

  private void addPagesToIndexes(BasicPagesList dbPagesList) {
    LibraryIndexList list = getIndexList2();
    if (list != null) {
      list.propagatePages(dbPagesList);
    }
  }

  private boolean checkIndexes(ReportPrinter pw) {
    LibraryIndexList list = getIndexList2();
    boolean result = true;
    if (list != null) {
      result = list.verifyAll(pw);
    }
    return result;
  }

  @Override
  public String getNameOrEmpty() {
    String name = getName();
    return name == null ? "" : name;
  }

  @Override
  public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query) {
    return XPointers.evaluate(this, query);
  }

  public abstract IndexLeafNode getIndexLeafNode();

  public abstract void setIndexLeafNode(IndexLeafNode value);

  @Override
  public LibraryIndexList libraryIndexList() {
    return new LibraryIndexList(this);
  }

  @Override
  public final MinetraIndexAdderIf getIndexAdder() {
    return new IndexAdder(this);
  }

  public final LibraryIndexList getIndexList2() {
    // Null when no index leaf node exists. Otherwise a new wrapper is built on each call.
    if (getIndexLeafNode() == null) {
      return null;
    } else {
      return new LibraryIndexList(this);
    }
  }
  public void onIndexChanged(MinetraIndexIf index) {}

  @Override
  final IndexedDomNode self() {
    return this;
  }

  // Updates the indexes of this node for a change of the subtree at top.
  final void updateIndexes(DomNode top, MinetraIndex.ChangeType change) {
    boolean attribute = top.getNodeType() == Node.ATTRIBUTE_NODE;
    // Attribute changes are attributed to their owner element.
    DomNode node = attribute ? ((DomAttr) top).getOwnerElement() : top;

    // Only changes below this node concern its indexes
    while (!this.equals(node)) {
      if (node == null) return; // do not need library update
      node = node.owningParent();
    }


    final Document topdoc = top.getOwnerDocument();
    if (topdoc != null) {
      ((DomDocument) topdoc).onRegister();
    }


    IndexUpdater.modifyIndexes(this, top, change);
  }

  protected abstract Namebase resolveNameBase();

  @Override
  public final Namebase nameBase() {
    return resolveNameBase();
  }

  @Override
  public void unlockFromParent(boolean concurrentNamebase) {
    int oldOptions = getOptions();
    // Options bit 1 set means the node is still tied to its parent.
    if ((oldOptions & 1) == 0) return; // already detached
    int newOptions = oldOptions & ~1;
    // The option change and the name base switch happen together inside the critical section. The
    // new base is installed before the old one's contents are merged into it.
    beginCriticalSection();
    setOptions(newOptions);
    Namebase oldNamebase = nameBase();
    Namebase newNamebase = Namebase.createNamebase(this, true, false);
    setNameBase(newNamebase);
    newNamebase.mergeFrom(oldNamebase);
    endCriticalSection();
  }

  @Override
  protected abstract void setOptions(int options);

  @Override
  public boolean checkConsistency(ReportPrinter pw, boolean basicCheck) {
    boolean result = true;
    IterableIterator<BaseIndex2> iterator = libraryIndexList().iterator();
    while (iterator.hasNext()) {
      MinetraIndex index = (MinetraIndex) iterator.next();
      // Index types 1 and 2 are checked with this flag off, all others with it on.
      boolean checkIndexOneCall = needsFullCheck(index);
      LOGGER.info("Start checking index on {}:{}", getFullPath(), index.getName());
      long begin = System.currentTimeMillis();
      result &= index.checkConsistency(pw, checkIndexOneCall, basicCheck);
      long end = System.currentTimeMillis();
      LOGGER.info(
          "End checking index on {}:{}, consumed(ms) {}",
          getFullPath(),
          index.getName(),
          end - begin);
    }
    return result;
  }

  private boolean needsFullCheck(MinetraIndex index) {
    int type = index.getType();
    if (type == 1 || type == 2) {
      return false;
    }
    return true;
  }

  public DomLibrary findDetachableOwner() {
    // The search starts at the owning library, not at this node, and yields the nearest detachable
    // one.
    DomLibrary owner = getOwningLibrary();
    while (owner != null) {
      if (owner.isDetachable()) return owner;
      owner = owner.getOwningLibrary();
    }
    return null;
  }

  /**
   * Returns the segment id of the owner library in which this node is detachable.
   *
   * @return The segment id of the detachable library, or null if not detachable.
   */
  public String getDetachableSegmentId() {
    DomLibrary detachableRoot = findDetachableOwner();
    return detachableRoot == null ? null : detachableRoot.getSegment().getId();
  }

  // Implementation of Overwritten methods

  public IndexedDomNode nextSiblingNode() {
    return (IndexedDomNode) super.nextSiblingRef();
  }

  public IndexedDomNode previousSiblingNode() {
    return (IndexedDomNode) super.previousSiblingRef();
  }

  @Override
  public DomBasicLibraryChild nextSiblingRef() {
    return nextSiblingNode();
  }

  @Override
  public DomBasicLibraryChild previousSiblingRef() {
    return previousSiblingNode();
  }

  @Override
  public MinetraIndexListIf getIndexList() {
    return libraryIndexList();
  }
}
