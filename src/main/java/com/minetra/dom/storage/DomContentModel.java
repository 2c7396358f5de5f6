/*
 * Exposes a DOM fragment built from choice, sequence, element and complexType elements as an
 * ASContentModel, reading and editing that DOM directly. List operator, occurrence counts and
 * sub-models are read by first resolving the declaration element, descending from the related
 * node. Mutators rewrite the tree by wrapping, replacing or collapsing group elements, and they
 * repoint the related node when the node it referred to is replaced. Inserted objects are turned
 * into DOM nodes by toContentNode, and then adjustContentFor reshapes the surrounding content.
 */
package com.minetra.dom.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASContentModel;
import org.w3c.dom.as.ASElementDecl;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;

final class DomContentModel extends CheckpointData implements ASContentModel {

  /**
   * These are values of a complexType content attribute; reads accept both elementOnly and
   * elementsOnly, while writes in this class use elementsOnly.
   */
  private static final String EMPTY_CONTENT = "empty";
  private static final String ELEMENT_ONLY_CONTENT = "elementOnly";
  private static final String MIXED_CONTENT = "mixed";
  private static final String COMPLEX_TYPE = "complexType";

  /**
   * These are tag names that can serve as the declaration element; a bare element is a single
   * particle with no list operator.
   */
  private static final String ELEMENT = "element";
  private static final String CHOICE = "choice";
  private static final String SEQUENCE = "sequence";

  DomContentModel(Node relatedNode, DtdDocument asDoc, boolean internalSubsetOnly) {
    super((short) 5, relatedNode, asDoc, internalSubsetOnly);
  }

  public String getObjectName() {
    return getAttributeValue("name");
  }

  public void setObjectName(String objectName) {
    setAttributeValue("name",objectName);
  }

  // 1 = choice, 0 = sequence, 3 = no list operator
  public short getListOperator() {
    String declName = getDeclElement().getTagName();
    if(declName.equals(CHOICE)){
      return 1;
    }
    else if(declName.equals(SEQUENCE)){
      return 0;
    }
    else {
      return 3;
    }
  }

  /**
   * For the values 0, 1 and 3, exactly one flag is true once the operator has changed. Example:
   * current 3 and requested 1 sets only insertNew, so decl is wrapped in a new choice element.
   */
  public void setListOperator(short listOperator) {
    final short currentOperator = getListOperator();
    if (listOperator != currentOperator) {
      final Element decl     = getDeclElement();
      final boolean insertNew   = currentOperator == 3 && listOperator != 3;
      final boolean replace     = (currentOperator == 0 || currentOperator == 1) &&
                    (listOperator == 0 || listOperator == 1);
      final boolean remove      = currentOperator != 3 && listOperator == 3;
      
      if (insertNew) {
        wrapInGroup(decl, listOperator);
      }
      if (replace) {
        replaceWithGroup(decl, listOperator);  
      }
      if (remove) {
        collapseGroup(decl);
      }
    }
  }
  
  /**
   * Puts a new choice (for 1) or sequence (any other value) in decl's place and moves decl inside
   * it, so decl becomes the group's only child.
   */
  private void wrapInGroup(Element decl, short listOperator) {
    String eltName = listOperator == 1 ? CHOICE : SEQUENCE ;
    Element iteratorElt = createElement(eltName);
    
    Node parent = decl.getParentNode();
    
    // insert iterator elt
    parent.replaceChild(iteratorElt, decl);
    iteratorElt.appendChild(decl);
    
    // set related
    if (decl.equals(getRelatedNode())) {
      setRelatedNode(iteratorElt);
    }
  }
  
  /**
   * Swaps the group tag by building a new group that takes over decl's minOccurs, maxOccurs and
   * all its children; other attributes of decl are not carried over.
   */
  private void replaceWithGroup(Element decl, short listOperator) {
    String eltName = listOperator == 1 ? CHOICE : SEQUENCE ;
    Element iteratorElt = createElement(eltName);
    if (decl.hasAttribute("minOccurs")) {
      setAttr(iteratorElt, "minOccurs", decl.getAttribute("minOccurs"));
    }
    if (decl.hasAttribute("maxOccurs")) {
      setAttr(iteratorElt, "maxOccurs", decl.getAttribute("maxOccurs"));
    }
    
    // The next sibling is saved first because appendChild detaches child from decl, and afterwards
    // its sibling would be taken from the new group instead.
    for (Node child = decl.getFirstChild();
         child != null;) {
      Node nextChild = child.getNextSibling();
      iteratorElt.appendChild(child);
      child = nextChild;
    }
    
    // insert iterator elt
    Node parent = decl.getParentNode();
    parent.replaceChild(iteratorElt, decl);
    
    // set related
    if (decl.equals(getRelatedNode())) {
      setRelatedNode(iteratorElt);
    }
  }
  
  /**
   * A single child takes the group's place and becomes the related node; no child means the group
   * is removed and its parent becomes the related node; two or more children are handed to
   * convertSubModel.
   */
  private void collapseGroup(Element decl) {
    Element child1 = (Element) decl.getFirstChild();
    Element child2 = null;
    if (child1 != null) {
      child2 = (Element) child1.getNextSibling();
    }
    if (child2 == null) {
      Node parent = decl.getParentNode();
      if (child1 != null) {
        // child replaces iterator elt
        parent.replaceChild(child1, decl);
        setRelatedNode(child1);
      } else {
        // remove iterator elt
        parent.removeChild(decl);
        setRelatedNode(parent);
      }
    } else {
      convertSubModel();
    }
  }
  
  public int getMinOccurs() {
    return getOccurs("minOccurs");
  }
  
  public int getMaxOccurs() {
    return getOccurs("maxOccurs");
  }
  
  /**
   * A missing attribute means the default of 1, and unbounded in any letter case maps to
   * Integer.MAX_VALUE; any other text is parsed as an int, so a non-numeric value throws
   * NumberFormatException.
   */
  private int getOccurs(String whatOccurs) {
    Element decl = getDeclElement();
    String occurs = getAttr(decl, whatOccurs);
    if (occurs == null) {
      return 1;
    }
    if ("unbounded".equalsIgnoreCase(occurs)) {
      return Integer.MAX_VALUE;
    }
    return Integer.parseInt(occurs);
  }
  
  public void setMinOccurs(int minOccurs) {
    setOccurs("minOccurs", minOccurs);
  }
  
  public void setMaxOccurs(int maxOccurs) {
    setOccurs("maxOccurs", maxOccurs);
  }
  
  /**
   * This mirrors getOccurs: Integer.MAX_VALUE is written as unbounded and 1 is stored as no
   * attribute at all. Example: setMaxOccurs(1) removes maxOccurs, and getMaxOccurs then returns 1
   * from the default branch.
   */
  private void setOccurs(String whatOccurs, int occurs) {
    String occursString = String.valueOf(occurs);
    if (occurs == Integer.MAX_VALUE) {
      occursString = "unbounded";
    }
    Element decl = getDeclElement();
    // Removing first ensures that a value of 1 leaves no stale attribute behind.
    removeAttr(decl, whatOccurs);
    if (occurs != 1) {
      setAttr(decl, whatOccurs, occursString);
    }
  }
  

  /**
   * A new list object is returned on each call; its items are derived from the DOM when getItems
   * runs.
   */
  public ASObjectList getSubModels() {
    return new SubModelList();
  }
  
  /**
   * It is an inner class so that setSubModels can recover the owning model's declaration through
   * getOwnerDecl.
   */
  private class SubModelList extends AbstractSubModelList {
    
    @Override
    List<CheckpointData> getItems() {
      Element currentTop = getDeclElement();
      String tagName = currentTop.getTagName();
      // A lone element particle has exactly one sub-model: the element declaration found through
      // its ref attribute.
      if (tagName.equals(ELEMENT)) {
        Element element = findElementDecl(currentTop.getAttribute("ref"));
        ElementDecl elementDecl = new ElementDecl(element, getAsDocument(), internalSubsetOnly);
        return Collections.singletonList((CheckpointData) elementDecl);
      }
      List<CheckpointData> result = new ArrayList<CheckpointData>();
      
      // For a group, each child node becomes its own DomContentModel bound to that child.
      for (Node child = currentTop.getFirstChild();
          child != null; 
          child = child.getNextSibling()) {
        result.add(new DomContentModel(child, getAsDocument(), internalSubsetOnly));
      }
      return result;
    }

    private Element getOwnerDecl() {
      return getDeclElement();
    }
    
  }
  
  /**
   * Only lists made by getSubModels are accepted, since the source is taken from the list's owner
   * rather than its items. The outcome depends on which top elements are complexTypes; an attached
   * source top is deep-cloned before insertion so that it stays in its current place.
   */
  public void setSubModels(ASObjectList subModels) {
    checkValid();
    if (!(subModels instanceof SubModelList)) {
      throw new ASException((short) 2, "This is not a list of submodels");
    }
    Element otherContentModel = ((SubModelList) subModels).getOwnerDecl();
    Element thisContentModel = getDeclElement();
    final boolean otherIsComplex = COMPLEX_TYPE.equals(otherContentModel.getLocalName());
    final boolean thisIsComplex = COMPLEX_TYPE.equals(thisContentModel.getLocalName());
    final boolean otherHasParent = otherContentModel.getParentNode() != null;
    
    if (otherIsComplex && !thisIsComplex) {
      // the new top is complexType, the old one is not, so the old
      // content model is detached from its parent
      if (thisContentModel.getParentNode() != null) {
        thisContentModel.getParentNode().removeChild(thisContentModel);
      }
    }
    
    if (!otherIsComplex && thisIsComplex) {
      // the new top is not a complexType, the old one is, so the top of the
      // new list (copied if attached) is added as a submodel of the old top.
      if (otherHasParent) {
        otherContentModel = (Element) otherContentModel.cloneNode(true);
      }
      thisContentModel.appendChild(otherContentModel);
    }
    
    // When neither top is a complexType, the source top (cloned if attached) replaces this model's
    // top, or simply becomes the related node when this top is detached.
    if (!otherIsComplex && !thisIsComplex) {
      if (otherHasParent) {
        otherContentModel = (Element) otherContentModel.cloneNode(true);
      }
      if (thisContentModel.getParentNode() == null) {
        // the old was a detached content model
        setRelatedNode(otherContentModel);
      } else { // add instead
        thisContentModel.getParentNode().replaceChild(otherContentModel, thisContentModel);
        setRelatedNode(otherContentModel);
      }
    }
  }

  /**
   * An element node is first mapped to the matching node under this model. The node is removed
   * only if its parent is the related node or the declaration element; otherwise code 5000 is
   * raised, which also covers an element that findSubModelNode could not match.
   */
  public void removesubModel(ASObject oldObject) {
    checkValid();
    Node oldNode = toContentNode(oldObject, false);

    // handle deletion of element using elementDecl
    if (oldNode.getNodeName().equals(ELEMENT)) {
      oldNode = findSubModelNode(oldNode);
    }
    
    Node parentNode = getSubModelParent(oldNode);
    if (parentNode != null) {
      parentNode.removeChild(oldNode);
    } else {
      throw new ASException((short) 5000, "This sub-model was not not found as a submodel of this item");
    }

  }
  
  /**
   * Returns oldNode unchanged when the related node is oldNode or one of its ancestors. Otherwise
   * it scans only the related node's direct children for an element whose ref or name equals
   * oldNode's name attribute, and returns null when nothing matches.
   */
  private Node findSubModelNode(Node oldNode) {
    Node parent = oldNode;
    // find out if old node is below the related node
    while (parent != null && !parent.equals(getRelatedNode())) {
      parent = parent.getParentNode();
    }
    if (parent != null) {
      return oldNode;
    } 
    // otherwise look for a child element referring to it
    if (oldNode.getNodeName().equals(ELEMENT)) {
      String eltName = getAttr((Element) oldNode, "name");
      if (eltName != null) {
        for (Element child = (Element) getRelatedNode().getFirstChild();
             child != null;
             child = (Element) child.getNextSibling()) {
          if (child.getNodeName().equals(ELEMENT)) {
            if (eltName.equals(getAttr(child, "ref")) ||
                eltName.equals(getAttr(child, "name"))) {
              return child;
            }
          }
        }
      }
    }
    // referred element not found
    return null;
  }
  

  /**
   * The new object is turned into a copied node, while the reference node is used as is. When the
   * declaration is a single element, the new node goes beside it in its parent. A content model
   * argument is then rebound to the inserted node, which may be a clone.
   */
  public ASObject insertBeforeSubModel(ASObject newObject, ASObject refObject) {
    checkValid();
    Node newNode = toContentNode(newObject, true);
    Node refNode = toContentNode(refObject, false);
    Node parentNode = getDeclElement();
    if (parentNode != null && parentNode.getNodeName().equals(ELEMENT)) {
      parentNode = parentNode.getParentNode();
    }
    if (parentNode != null) {
      parentNode.insertBefore(newNode, refNode);
    }
    adjustContentFor((Element) parentNode, newObject);
    if (newObject instanceof ASContentModel) {
      ((CheckpointData) newObject).setRelatedNode(newNode);
    }
    return newObject;
  }

  /**
   * Uses the same target choice and content adjustment as insertBeforeSubModel but appends; the
   * returned count comes from a freshly built sub-model list.
   */
  public int appendsubModel(ASObject newObject) {
    checkValid();
    Node newNode = toContentNode(newObject, true);
    Node parentNode = getDeclElement();
    if (parentNode != null && parentNode.getNodeName().equals(ELEMENT)) {
      parentNode = parentNode.getParentNode();
    }
    if (parentNode != null) {
      parentNode.appendChild(newNode);
    }
    adjustContentFor((Element) parentNode, newObject);
    if (newObject instanceof ASContentModel) {
      ((CheckpointData) newObject).setRelatedNode(newNode);
    }
    return getSubModels().getLength();
  }

  /**
   * With makeCopy the argument's node is prepared for insertion; without it the argument's own
   * node is returned.
   */
  private Node toContentNode(ASObject arg, boolean makeCopy) {
    Node result;
    if (arg instanceof ElementDecl) {
      // arg is element decl
      result = ((ElementDecl) arg).getRelatedNode();
      if (makeCopy) {
        Element element = (Element) result;
        // A reference is cloned as it is; a named declaration is not copied but referred to
        // through a new element whose ref is set to its name.
        if (getAttr(element, "ref") != null) {
          result = result.cloneNode(true);
        } else {
          result = createElement(ELEMENT);
          setAttr((Element) result, "ref", getAttr(element, "name"));
        }
      }
      // Under mixed content a copied node carries name instead of ref.
      String contentType = getAttributeValue("content");
      if (makeCopy && MIXED_CONTENT.equals(contentType)) {
        String name = getAttr((Element) result, "ref");
        setAttr((Element) result, "name", name);
        removeAttr((Element) result, "ref");
      }
    } else if (arg instanceof DomContentModel) {
      result = ((DomContentModel) arg).getDeclElement();
      // Only attached models are cloned, and a detached one is inserted itself. A clone also takes
      // over the occurrence bounds held on an enclosing complexType.
      if (makeCopy && result.getParentNode() != null) {
        Node original = result;
        result = result.cloneNode(true);
        copyOccurs(result, original);
      }
    } else {
      throw new ASException((short) 2, "Arguments should be either an ASContentModel or an ASElementDecl");
    }
    return result;
  }
  
  private void copyOccursFromParent(Node node) {
    copyOccurs(node, node);
  }

  /**
   * This applies only when original is an element directly inside a complexType: that
   * complexType's minOccurs and maxOccurs, where present, are copied onto result.
   */
  private void copyOccurs(Node result, Node original) {
    if (original.getParentNode() != null &&
        ELEMENT.equals(original.getNodeName()) &&
        COMPLEX_TYPE.equals(original.getParentNode().getNodeName())) {                
      Element complexType = (Element) original.getParentNode();
      Element resultElt = (Element) result;
      String minOccurs = getAttr(complexType, "minOccurs");
      String maxOccurs = getAttr(complexType, "maxOccurs");
      if (minOccurs != null) {
        setAttr(resultElt, "minOccurs", minOccurs);
      }
      if (maxOccurs != null) {
        setAttr(resultElt, "maxOccurs", maxOccurs);
      }
    }
          
  }
  
  /**
   * Under an element, the children are pushed down into a new complexType. Under a complexType, a
   * new element declaration upgrades empty content to elementsOnly and leaves mixed or
   * element-only content alone; otherwise it unwraps a single child or groups the children in a
   * sequence. A new content model clears the content attribute and groups the children in a
   * sequence.
   */
  private void adjustContentFor(Element contentModelNode, ASObject newObject) {
    String localName = contentModelNode.getLocalName();
    if (localName.equals(ELEMENT)) {
      if (newObject instanceof ASElementDecl) {
        // convert to element-content
        
        // make everything below complexType
        Element complexType = createElement(COMPLEX_TYPE);
        setAttr(complexType, "content", "elementsOnly");
        // After the move localName is still element, so the complexType branch below is not
        // entered in the same call.
        moveChildrenInto(contentModelNode, complexType);
      } else {
        DomContentModel cm = (DomContentModel) newObject;
        Node cmNode = cm.getRelatedNode();
        if (!cmNode.getLocalName().equals(COMPLEX_TYPE)) {
          // make everything below complexType
          Element complexType = createElement(COMPLEX_TYPE);
          moveChildrenInto(contentModelNode, complexType);
        }
      }
    }
    if (localName.equals(COMPLEX_TYPE)) {
      String content = getAttr(contentModelNode, "content");
      if (content == null) {
        content = "";
      }
      if (newObject instanceof ASElementDecl) {
        if (content.equals(MIXED_CONTENT) ||
            content.equals(ELEMENT_ONLY_CONTENT) || content.equals("elementsOnly")) {
          // should stay that way
        } else if (content.equals(EMPTY_CONTENT)) {
          setAttr(contentModelNode, "content", "elementsOnly");
        } else {
          // Example: a complexType with no content attribute that holds one element and sits
          // inside a sequence is replaced by that element, which first takes over the
          // complexType's occurrence bounds.
          if (contentModelNode.getChildNodes().getLength() == 1) {
            // remove the complexType
            Node parent = contentModelNode.getParentNode();
            Node child = contentModelNode.getFirstChild();
            if (parent != null && 
                child.getNodeName().equals(ELEMENT) && 
                (parent.getNodeName().equals(CHOICE) || parent.getNodeName().equals(SEQUENCE))) {
              copyOccursFromParent(contentModelNode.getFirstChild());
              parent.replaceChild(child, contentModelNode);
            } else {
              setAttr(contentModelNode, "content", "elementsOnly");
            }
          } else {
            Element sequence = createElement(SEQUENCE);
            moveChildrenInto(contentModelNode, sequence);
          }
        }
      } else {
        removeAttr(contentModelNode, "content");
        Element sequence = createElement(SEQUENCE);
        moveChildrenInto(contentModelNode, sequence);
      }
    }
  }
  
  /**
   * Each child is moved under newChild, which is then appended, so contentModelNode ends with
   * newChild as its only child. Example: children a and b become newChild holding a and b.
   */
  private void moveChildrenInto(Node contentModelNode, Node newChild) {
    for (Node child = contentModelNode.getFirstChild();
    child != null;) {
      Node nextChild = child.getNextSibling();
      newChild.appendChild(child);
      child = nextChild;
    }
    contentModelNode.appendChild(newChild);
  }
  
  /**
   * Only a direct parent that is the related node or the declaration element counts; deeper
   * ancestors yield null.
   */
  private Node getSubModelParent(Node refNode) {
    if (refNode == null) {
      return null;
    }
    Node parent = refNode.getParentNode();
    if (parent != null) {
      if (parent.equals(getRelatedNode()) || parent.equals(getDeclElement())) {
        return parent;
      }
    }
    return null;
  }
  
  protected Element getDeclElement() {
    // It is resolved anew on each call, so edits that restructure the DOM are picked up.
    return findDeclElement((Element) getRelatedNode());
  }

  // descends through first children until a choice, sequence or element is found
  private Element findDeclElement(Element elt) {
    String tagName = elt.getTagName();
    if (tagName.equals(CHOICE) || tagName.equals(SEQUENCE) || tagName.equals(ELEMENT)) {
      return elt;
    } else {
      // The first child is cast to Element, and a childless element is itself the result.
      Element child = (Element) elt.getFirstChild();
      if (child == null) {
        return elt;
      }
      return findDeclElement(child);
    }
  }

}
