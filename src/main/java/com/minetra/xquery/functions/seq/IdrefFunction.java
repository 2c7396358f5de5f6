/*
 * Finds the elements and attributes in a document whose IDREF or IDREFS values match any of a set
 * of strings. The iterator's constructor finds the document from the second argument or the
 * context item, collects the strings into a set, and places a tree walker on the first element.
 * Each nextItem call then tests the current element, then its attributes one by one, and only then
 * moves the walker on. The set, walker, attribute map and index form the cursor state that carries
 * over between calls.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class IdrefFunction extends ArgumentCheckedFunction {

  /**
   * The first argument holds the search strings and the second exactly one node; one array serves
   * both arities.
   */
  private static final SequenceType[] argTypes = {
      SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1), SequenceType.NODE_ONE };

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 1 || argc == 2;
  }

  private static class IdrefIterator extends ResultSequence {
    private final TreeWalker treeWalker;
    /**
     * Set once no more results can come, either because the string argument was empty or because
     * the walk ended; nextItem then returns null at once.
     */
    private boolean empty;
    private final HashSet<String> idrefValues;
    /**
     * Attributes of currentNode, plus the index of the next one to test, so a call can resume
     * partway through an element.
     */
    private NamedNodeMap attributes;
    private int attrIndex;
    /**
     * Element under the walker; set to null once returned, so the next call goes straight to its
     * attributes instead of returning it again.
     */
    private DomNode currentNode;

    private static final int derivedTypeCode = 12;

    IdrefIterator(ExprInfo info, QueryContext2 context, ResultSequence[] args) {
      super(info, context);
      DomNode startNode;

      // get the start node
      if (args.length == 2) {
        startNode = args[1].getSingleItem().getDomNode();
      } else {
        // With one argument the context item is the start; if there is none, XPDY0002 is raised.
        final DomBasicLibraryChild contextNode = context.getUserContext(false);
        if (contextNode != null)
          startNode = contextNode;
        else
          throw new MinetraXQueryErrorException(info, "XPDY0002",
              "fn:idref(): context document undefined");
      }

      // If the start node is an attribute, start the walk at its parent
      // element instead
      if (startNode.getNodeType() == Node.ATTRIBUTE_NODE) {
        startNode = ((DomAttr) startNode).getOwnerElement();
        // A detached attribute has no owner element, so no document can be reached from it.
        if (startNode == null) {
          throw new MinetraXQueryErrorException(info, "FODC0001",
              "fn:idref(): context node not in a document-rooted tree");
        }
      }

      // get the start node's document
      while (startNode.getNodeType() != Node.DOCUMENT_NODE) {
        // Climbs parents up to the document node; a tree not rooted at a document reaches null and
        // raises FODC0001.
        startNode = startNode.getParentNode();
        if (startNode == null) {
          throw new MinetraXQueryErrorException(info, "FODC0001",
              "fn:idref(): context document undefined");
        }
      }
      final DomDocument document = (DomDocument) startNode;

      // read the IDREF input arg into a HashSet
      final ResultSequence result = args[0];
      XQueryValue value = result.nextItem();
      // An empty string argument gives an empty result; the walker and set stay null, and nextItem
      // never touches them because it checks empty first.
      if (value == null) {
        empty = true;
        treeWalker = null;
        idrefValues = null;
      } else {
        idrefValues = new HashSet<String>();
        while (value != null) {
          // Each value is stored in its string form; duplicates collapse in the set.
          idrefValues.add(value.asString());
          value = result.nextItem();
        }

        // Now walk through the DOM to see which elements fulfill the above IDREF
        // values.
        treeWalker = document.createTreeWalker(document,
            NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_ATTRIBUTE, null, false);
        currentNode = (DomNode) treeWalker.nextNode();
        // A document with no element leaves attributes null, so the first nextItem advances the
        // walker, gets null and ends.
        attributes = currentNode != null ? currentNode.getAttributes() : null;
        attrIndex = 0;
      }
    }

    @Override
    public XQueryValue nextItem() {
      if (empty)
        return null;
      while (true) {
        // The element is tested before its attributes, so a matching element comes out ahead of
        // its matching attributes, in walker order.
        if (currentNode != null && this.hasMatchingIdref(currentNode)) {
          final DomNode tmp = currentNode;
          currentNode = null;
          return tmp;
        }
        while (attributes != null && attrIndex < attributes.getLength()) {
          // The index moves on before the test, so a returned attribute is not tested again on the
          // next call.
          final DomAttr attr = (DomAttr) attributes.item(attrIndex++);
          if (hasMatchingAttr(attr))
            return attr;
        }
        // All attributes of this element are done; the walker moves to the next element and the
        // attribute cursor is reset.
        currentNode = (DomNode) treeWalker.nextNode();
        if (currentNode != null) {
          attributes = currentNode.getAttributes();
          attrIndex = 0;
        } else {
          empty = true;
          return null;
        }
      }
    }

    /**
     * An element typed IDREF, or whose schema type derives from xs:IDREF, matches on its whole
     * string value. An element typed IDREFS, or derived from xs:IDREFS, is split on whitespace and
     * matches if any token is in the set.
     */
    private boolean hasMatchingIdref(DomNode aNode) {
      short type = aNode.getDataModelType();
      if (type == MinetraXQueryValueIf.IDREF || aNode.getSchemaTypeInfo().isDerivedFrom(
          "http://www.w3.org/2001/XMLSchema", "IDREF", 15)) {
        if (idrefValues.contains(aNode.getStringValue())) {
          return true;
        }
      } else if (type == MinetraXQueryValueIf.IDREFS || aNode.getSchemaTypeInfo().isDerivedFrom(
          "http://www.w3.org/2001/XMLSchema", "IDREFS", derivedTypeCode)) {
        StringTokenizer tok = new StringTokenizer(aNode.getStringValue());
        while (tok.hasMoreTokens()) {
          if (idrefValues.contains(tok.nextToken())) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Same test for attributes, using the node value and also the DOM attribute type code. Here a
     * schema type derived from xs:IDREF falls into the whitespace-splitting branch.
     */
    private boolean hasMatchingAttr(DomAttr aNode) {
      short type = aNode.getDataModelType();
      short attype = aNode.getAttributeType();
      if (type == MinetraXQueryValueIf.IDREF || attype == 2) {
        if (idrefValues.contains(aNode.getNodeValue())) {
          return true;
        }
      } else if (type == MinetraXQueryValueIf.IDREFS || attype == 3
          || aNode.getSchemaTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "IDREF",
              derivedTypeCode)) {
        StringTokenizer tok = new StringTokenizer(aNode.getNodeValue());
        while (tok.hasMoreTokens()) {
          if (idrefValues.contains(tok.nextToken())) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public int getFlags() {
      return 0;
    }
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.NODE_STAR;
  }

  @Override
  public ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered,
      ResultSequence[] args) {
    // The constructor consumes the arguments, so context and document errors surface when the
    // function is invoked, not on the first nextItem.
    return new IdrefIterator(info, context, args);
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return argTypes;
  }

}
