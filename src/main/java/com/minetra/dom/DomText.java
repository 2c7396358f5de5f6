package com.minetra.dom;

import com.minetra.core.VersionContext;
import com.minetra.core.parser.MinetraDocumentHandler;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.kernel.Page;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Abstract base class for all text-based node types.
 *
 * <p>This class encapsulates the common implementation of the Text and CDataSection classes of the
 * DOM inheritance hierarchy.
 */
public abstract class DomText extends DomCharacterData implements Text {

  DomText(Page page, int slot) {
    super(page, slot);
  }

  DomText(Page page, int slot, VersionContext versionContext) {
    super(page, slot, versionContext);
  }

  abstract DomText createTextNode(DomDocument document, String value, CompressAction action);

  /**
   * Implementation of the DOM3 Level 3 Core <a
   * href="http://www.w3.org/TR/2003/WD-DOM-Level-3-Core-20030226/core.html#ID-38853C1D">splitText()
   * method</a>.
   */
  @Override
  public Text splitText(int offset) {
    String text = getNodeValue();
    // The offset must lie in [0, length). An offset equal to the length is rejected, so the right
    // part is never empty; a null value also throws.
    if (text == null || text.length() <= offset || offset < 0) {
      throw new DOMException(DOMException.INDEX_SIZE_ERR, "index size error in splitText");
    }
    // left string
    String leftValue = text.substring(0, offset);
    // right string
    String rightValue = text.substring(offset);

    // set current node to left string
    setNodeValue(leftValue);

    // create new node for right string, inherits compression settings via DEFAULT
    Text rightText = createTextNode(getOwnerDomDocument(), rightValue, CompressAction.DEFAULT);
    // insert into DOM tree
    if (getParentNode() == null) {
      // a node without a parent has no tree to insert into
    } else if (getNextSibling() == null) {
      getParentNode().appendChild(rightText);
    } else {
      getParentNode().insertBefore(rightText, getNextSibling());
    }
    return rightText;
  }

  public DomText copyForDocument(DomDocument document) {
    // DEFAULT leaves compression to the new node's own settings, unlike the callback path, which
    // chooses explicitly.
    return createTextNode(document, getNodeValue(), CompressAction.DEFAULT);
  }

  @Override
  public DomNode doCloneNode(boolean deep, DomDocument document, MinetraNodeCallbackIf callback) {
    if (callback == null) {
      return copyForDocument(document);
    }
    // With a callback, compression is decided from the parent, the node type and the callback, and
    // then forced on or off.
    boolean compress =
        MinetraDocumentHandler.isCompressNode(getParentNode(), getNodeType(), callback);
    return createTextNode(
        document, getNodeValue(), compress ? CompressAction.COMPRESS : CompressAction.PLAIN);
  }

  @Override
  public String asString() {
    String result = getData();
    XQueryValue node = super.valueNode();
    // The value node's string is only added when it is itself text or CDATA. Other value nodes
    // contribute nothing.
    if (node != null) {
      int type = node.getNodeType();
      if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
        result += node.asString();
      }
    }
    return result;
  }

  @Override
  public short getDataModelType() {
    return MinetraXQueryValueIf.UNTYPED_ATOMIC;
  }

  @Override
  public short getTypeCode() {
    return MinetraXQueryValueIf.UNTYPED_ATOMIC;
  }

  @Override
  public DomNode valueNode() {
    DomNode node = super.valueNode();
    // One text or CDATA value node is skipped and its own value node returned; only a single level
    // is skipped.
    if (node != null) {
      int type = node.getNodeType();
      if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
        node = node.valueNode();
      }
    }
    return node;
  }

  @Override
  void appendAllText(StringBuilder buf, boolean seperateWithSpaces, boolean lookInAttributes) {
    buf.append(getData());
    // The space follows every text, including the last one appended.
    if (seperateWithSpaces) {
      buf.append(' ');
    }
  }

  // return my text as Java string
  @Override
  public String getStringValue() {
    return getData();
  }

  @Override
  public String toDebugString() {
    String debugString = getData();
    // Long text is cut to its first 10 characters, e.g. "abcdefghijkl" becomes "abcdefghij...".
    if (debugString.length() > 10) {
      debugString = debugString.substring(0, 10) + "...";
    }
    return debugString + " (" + getXQueryTypeName() + ")";
  }

  abstract boolean getNotElementContentWhitespace();

  @Override
  public boolean isElementContentWhitespace() {
    return !getNotElementContentWhitespace();
  }

  abstract void setNotElementContentWhitespace(boolean value);

  public void setElementContentWhitespace(boolean value) {
    // The stored ignorable flag is always the inverse of the value passed.
    setNotElementContentWhitespace(!value);
  }

  /////////////////////////////////////////////////////////////////////////
  // The following support runs of logically adjacent text nodes as used by
  // getWholeText() and replaceWholeText() of DOM Level 3 Core. EntityReference
  // nodes are handled recursively.


  /** Returns the first node of the run of logically adjacent text nodes that contains this node. */
  private DomNode firstTextSibling() {
    DomNode node = this;

    while (true) {
      //
      // See if there is another sibling on the left
      //
      DomNode previous = node.getPreviousSibling();

      // Without a left sibling the walk climbs to the parent, and it continues only if that parent
      // is an entity reference.
      if (previous == null) {
        //
        // Nope, see if there is a parent
        //
        previous = node.getParentNode();

        if (previous == null) {
          //
          // Nope, we're all done
          //
          return node;
        }
      } else {
        //
        // To makes sure we don't end up on the left edge of a
        // entity reference within the document subtree rooted at
        // this, see if we are moving to the left edge of an entity
        // reference.  If so, navigate to its right edge as defined
        // in the specifciation.
        //
        DomNode child;

        // Entering an entity reference from the right descends to its deepest last child, so its
        // text is reached from its right edge. An empty reference is left as is.
        while (previous.getNodeType() == Node.ENTITY_REFERENCE_NODE
            && (child = previous.getLastChild()) != null) previous = child;
      }
      //
      // Determine if we will look further or not.
      //

      switch (previous.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
        case Node.ENTITY_REFERENCE_NODE:
          node = previous;
          break;

        default:
          return node;
      }
    }
  }

  /** Returns the next text node following this one. */
  private static DomNode nextTextNode(DomNode node) {
    // We want to find the following Text or CDataSection node.
    // We can descend if parent is an entity reference
    //
    // Outer loop, handles going up
    //
    while (true) {
      //
      // Handle finding our next node, inner loop
      //
      DomNode next = node.getFirstChild();

      // Without children, the walk moves to the next sibling, climbing out only through entity
      // reference parents. Any other parent ends the run with null.
      if (next == null) {
        //
        // Next up we do have to find our next sibling of some
        // parent
        //
        while ((next = node.getNextSibling()) == null) {
          node = node.getParentNode();

          if (node == null || node.getNodeType() != Node.ENTITY_REFERENCE_NODE) {
            return null;
          }
        }
      }
      //
      // Check for entitiy reference, text, or end
      //

      switch (next.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          return next;

        case Node.ENTITY_REFERENCE_NODE:
          // handle case where entity refernece is empty
          node = next;
          break;

        default:
          return null;
      }
    }
  }

  @Override
  public final String getWholeText() {
    //
    // Find the text node that starts our contiguous text
    //
    DomNode node = firstTextSibling();
    // The first node may be an entity reference. Its text is collected when nextTextNode descends
    // into it.
    String value = node.getNodeValue();
    node = nextTextNode(node);

    // Corner case where we only have one node
    // in which case we can just return this one directly
    //
    if (node == null) {
      return value;
    }
    // Otherwise copy into our string buffer
    StringBuilder buf = (value == null) ? new StringBuilder() : new StringBuilder(value);

    do {
      value = node.getNodeValue();

      buf.append(value);

      node = nextTextNode(node);
    } while (node != null);

    return buf.toString();
  }

  //
  // Returns:
  //
  //    0 - Node is neither a Text nor a CDataSection node, nor an entity
  //        reference whose content is only text.
  //
  //    1 - Node is a Text node or CDataSection, or an entity reference
  //        containing one.
  //
  //    2 - Node is an entity reference without text content.
  //
  private static int textSiblingKind(DomNode node) {
    switch (node.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        {
          return 1;
        }

      case Node.ENTITY_REFERENCE_NODE:
        {
          // We have one, now we need to see if we have on that
          // has a bunch of Text or CDataSection nodes as children.

          // Find out eventually what sort of node we have.
          //
          int result = 2;

          // Nested references are classified recursively. A non-text child before any text yields
          // 0, while one after text means the reference mixes content and cannot be edited.
          for (DomNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (textSiblingKind(child)) {
              case 0:
                if (result == 2) {
                  return 0;
                }
                throw new DOMException(
                    DOMException.NO_MODIFICATION_ALLOWED_ERR, "Entity reference node is readonly");

              case 1:
                result = 1;
                break;

              default:
                break;
            }
          }
          return result;
        }
      default:
        {
          return 0;
        }
    }
  }

  /**
   * Replaces the contents of text node with this text. this method will not alter the kind of any
   * read-only text node.
   *
   * @param content a string containing the new text to replace the data on this text node
   * @return a new Text Node if the text is read-only
   */
  @Override
  public final Text replaceWholeText(String content) {
    DomNode first;
    // Leading entity references that hold no text are skipped and left in place.
    for (first = firstTextSibling();
        textSiblingKind(first) == 2;
        first = first.getNextSibling()) ;

    DomNode next = first.getNextSibling();
    DomNode last = next;

    while (next != null) {
      int replace = textSiblingKind(next);
      if (replace == 0) {
        break;
      }

      next = next.getNextSibling();
      // last always points just past the most recent text-bearing node, so trailing references
      // without text survive. A null last means the run reaches the end of the parent.
      if (replace == 1) {
        last = next;
      }
    }

    // Remove all the nodes from nextSibling to
    // lastSibling
    final DomNode parent = first.getParentNode();
    if (parent != null) {
      // Removal starts at first, so this node itself is taken out even if it is reused below.
      next = first;
      do {
        DomNode n = next.getNextSibling();
        parent.removeChild(next);
        next = n;
      } while (last == null ? next != null : !last.equals(next));
    }

    if (content == null || content.length() == 0) {
      // Empty or null content leaves the whole run removed and returns null.
      return null;
    } else {
      Text result;
      // A read-only node is not edited. A fresh node of the same kind, CDATA or text, takes the
      // content instead.
      if (getReadOnly()) {
        Document doc = getOwnerDomDocument();
        if (getNodeType() == Node.CDATA_SECTION_NODE) {
          result = doc.createCDATASection(content);
        } else {
          result = doc.createTextNode(content);
        }
      } else {
        result = this;
        setNodeValue(content);
      }
      if (parent != null) {
        // The result takes the place of the removed run, before last or at the end.
        if (last == null) {
          parent.appendChild(result);
        } else {
          parent.insertBefore(result, last);
        }
      }
      return result;
    }
  }

  public DomNode copyTo(DomDocument document) {
    return this.copyForDocument(document);
  }

  public @Override XQueryValue nextSibling() {
    return valueNode();
  }

  enum CompressAction {
    PLAIN,
    COMPRESS,
    DEFAULT;
  }
}
