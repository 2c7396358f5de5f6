/*
 * Implements the DOM Abstract Schemas content model on top of a schema DOM tree. Each instance
 * wraps a related node and finds its operator declaration: the first choice, sequence or element
 * reached by following first children. It reads and edits that element directly. The list operator
 * maps to the tag name, occurrence bounds map to the minOccurs/maxOccurs attributes, and
 * sub-models map to child nodes. Methods that change sub-models first call registerChange and turn
 * their arguments into nodes through toContentNode. They then add any needed wrappers through
 * checkInsertSequence, and they repoint the related node when the operator element itself is
 * replaced.
 */
package com.minetra.dom.as;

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

/**
 * org.w3c.dom.as.ASContentModel Implementation
 */
final class ASContentModelImpl extends ASObjectImpl implements ASContentModel {

	ASContentModelImpl(Node relatedNode, DomSchemaDocument asDoc,
			boolean internalSubsetOnly) {
		super((short) 5, relatedNode, asDoc, internalSubsetOnly);
	}

	public String getObjectName() {
		return getRelatedAttribute("name");
	}

	public void setObjectName(String name) {
		setRelatedAttribute("name", name);
	}

	/**
	 * Maps the operator declaration's tag to a code: choice gives 1, sequence gives 0, and
	 * anything else gives 3, including element or a complexType without children.
	 */
	public short getListOperator() {
		String declName = getOperatorDecl().getTagName();
		if (declName.equals("choice")) {
			return 1;
		} else if (declName.equals("sequence")) {
			return 0;
		} else {
			return 3;
		}
	}

	public void setListOperator(short newListOperator) {
		// operator values: 0 = sequence, 1 = choice, 3 = none
		short old = getListOperator();
		if (newListOperator == old) {
			// nothing to do
			return;
		}

		Element decl = getOperatorDecl();
		// When old and new are different values among 0, 1 and 3, exactly one flag holds; for
		// example, 0 to 1 sets only replace. A value outside those codes can set no flag, for
		// example 0 to 2, and the tree is then left unchanged.
		boolean insertNew = (old == 3) && (newListOperator != 3);
		boolean replace = (old == 1 || old == 0)
				&& (newListOperator == 1 || newListOperator == 0);
		boolean remove = (old != 3) && (newListOperator == 3);

		if (insertNew) {
			setListOperatorInsert(decl, newListOperator);
		}
		if (replace) {
			setListOperatorReplace(decl, newListOperator);
		}
		if (remove) {
			setListOperatorCollapse(decl);
		}
	}

	/**
	 * Wraps decl in a new choice or sequence element at decl's position, so decl must have a
	 * parent. If decl was the related node, the wrapper becomes the related node so that
	 * getOperatorDecl finds the new operator.
	 */
	private void setListOperatorInsert(Element decl, short newListOperator) {
		String eltName;
		if (newListOperator == 1) {
			eltName = "choice";
		} else {
			eltName = "sequence";
		}
		Element iteratorElt = createElement(eltName);

		Node parent = decl.getParentNode();
		parent.replaceChild(iteratorElt, decl);
		iteratorElt.appendChild(decl);
		if (decl.equals(getRelatedNode())) {
			setRelatedNode(iteratorElt);
		}
	}

	/**
	 * Builds an operator element of the other kind, copies minOccurs/maxOccurs onto it, moves all
	 * of decl's children across, and then swaps it in for decl.
	 */
	private void setListOperatorReplace(Element decl, short newListOperator) {
		String eltName;
		if (newListOperator == 1) {
			eltName = "choice";
		} else {
			eltName = "sequence";
		}
		Element iteratorElt = createElement(eltName);

		// decl could have minOccurs or maxOccurs
		if (decl.hasAttribute("minOccurs")) {
			addElementAttribute(iteratorElt, "minOccurs", decl
					.getAttribute("minOccurs"));
		}
		if (decl.hasAttribute("maxOccurs")) {
			addElementAttribute(iteratorElt, "maxOccurs", decl
					.getAttribute("maxOccurs"));
		}

		// the next sibling has to be taken before the child is moved
		for (Node child = decl.getFirstChild(); child != null;) {
			Node nextChild = child.getNextSibling();
			iteratorElt.appendChild(child);
			child = nextChild;
		}

		Node parent = decl.getParentNode();
		parent.replaceChild(iteratorElt, decl);
		// decl is detached at this point, so the related node must move to the new element to stay
		// in the tree.
		if (decl.equals(getRelatedNode())) {
			setRelatedNode(iteratorElt);
		}
	}

	/**
	 * Removal works only when decl has at most one child. A single child replaces decl and becomes
	 * the related node. No children means decl is removed and its parent becomes the related node.
	 * Two or more children raise the unsupported exception.
	 */
	private void setListOperatorCollapse(Element decl) {
		Element child1 = (Element) decl.getFirstChild();
		Element child2 = null;
		if (child1 != null) {
			child2 = (Element) child1.getNextSibling();
		}
		if (child2 == null) {
			Node parent = decl.getParentNode();
			if (child1 != null) {
				parent.replaceChild(child1, decl);
				setRelatedNode(child1);
			} else {
				parent.removeChild(decl);
				setRelatedNode(parent);
			}
		} else {
			throwUnsupportedException();
		}
	}

	public int getMinOccurs() {
		return getOccurs("minOccurs");
	}

	public int getMaxOccurs() {
		return getOccurs("maxOccurs");
	}

	/**
	 * An absent attribute gives the default of 1, and "unbounded" in any letter case gives
	 * Integer.MAX_VALUE; for example, maxOccurs="3" returns 3. Any other non-numeric text makes
	 * parseInt throw NumberFormatException.
	 */
	private int getOccurs(String whatOccurs) {
		Element decl = getOperatorDecl();
		String occurs = getElementAttribute(decl, whatOccurs);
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
	 * Mirrors getOccurs: Integer.MAX_VALUE is written as "unbounded", and 1 is stored by leaving
	 * the attribute out, so setMaxOccurs(1) removes maxOccurs. The old attribute is always removed
	 * first so no stale value is left.
	 */
	private void setOccurs(String whatOccurs, int occurs) {
		String occursString = String.valueOf(occurs);
		if (occurs == Integer.MAX_VALUE) {
			occursString = "unbounded";
		}

		Element decl = getOperatorDecl();

		removeElementAttribute(decl, whatOccurs);
		if (occurs != 1) {
			addElementAttribute(decl, whatOccurs, occursString);
		}
	}

	/**
	 * The list gets its items from this model's operator declaration through getItems.
	 */
	public ASObjectList getSubModels() {
		return new GetSubModelsASObjectList();
	}

	public void setSubModels(ASObjectList newChildModels) {
		registerChange();

		// Only a list made by getSubModels is accepted, because the new content is read from the
		// operator declaration of the model that list belongs to.
		if (!(newChildModels instanceof GetSubModelsASObjectList)) {
			throw new ASException((short) 2,
					"This is not a list of submodels");
		}

		Element otherContentModel = ((GetSubModelsASObjectList) newChildModels)
				.getEncapsulatedElement();
		Element thisContentModel = getOperatorDecl();

		// The four complexType/non-complexType combinations are handled separately. When both are
		// complexType, no branch runs and the tree is left as it is.
		boolean otherIsComplex = "complexType".equals(otherContentModel
				.getLocalName());
		boolean thisIsComplex = "complexType".equals(thisContentModel
				.getLocalName());

		// A source element that is still attached elsewhere is deep-cloned before insertion, so it
		// is not pulled out of its own tree.
		boolean otherHasParent = otherContentModel.getParentNode() != null;

		if (otherIsComplex && !thisIsComplex) {
			// otherContentModel is complexType, thisContentModel is not
			// complexType
			if (thisContentModel.getParentNode() != null) {
				thisContentModel.getParentNode()
						.removeChild(thisContentModel);
			}
		}

		if (!otherIsComplex && thisIsComplex) {
			// otherContentModel is not complexType, thisContentModel is complexType
			if (otherHasParent) {
				otherContentModel = (Element) otherContentModel
						.cloneNode(true);
			}
			thisContentModel.appendChild(otherContentModel);
		}

		if (!otherIsComplex && !thisIsComplex) {
			// otherContentModel, thisContentModel are both not complexType
			if (otherHasParent) {
				otherContentModel = (Element) otherContentModel
						.cloneNode(true);
			}
			// A detached declaration only has the related node switched to the new content; an
			// attached one is replaced in place first.
			if (thisContentModel.getParentNode() == null) {
				setRelatedNode(otherContentModel);
			} else {
				thisContentModel.getParentNode().replaceChild(
						otherContentModel, thisContentModel);
				setRelatedNode(otherContentModel);
			}
		}
	}

	public void removesubModel(ASObject oldObject) {
		registerChange();

		// oldObject is in the tree of this ASContentModelImpl
		Node oldNode = toContentNode(oldObject, false);

		if (oldNode.getNodeName().equals("element")) {
			oldNode = lookupSubModelNode(oldNode);
		}

		// Only a direct child of the related node or of the operator declaration can be removed.
		// Anything else ends in the ASException, including a failed lookup that returned null.
		Node parentNode = getParentHierarchy(oldNode);

		if (parentNode != null) {
			parentNode.removeChild(oldNode);
		} else {
			throw new ASException((short) 5000,
					"This sub-model was not not found as a submodel of this item");
		}
	}

	/**
	 * Accepts oldNode as it is when it is the related node or lies below it. Otherwise it searches
	 * the related node's direct children for an element whose ref or name equals oldNode's name
	 * attribute; for example, name="item" matches an element with ref="item". Returns null when
	 * nothing matches.
	 */
	private Node lookupSubModelNode(Node oldNode) {
		// walk up until the related node is reached
		Node parent = oldNode;
		while (parent != null && !parent.equals(getRelatedNode())) {
			parent = parent.getParentNode();
		}
		// oldNode lies below the related node, return it
		if (parent != null) {
			return oldNode;
		}

		// There is another possibility, oldNode is an element with attribute
		// name
		if (oldNode.getNodeName().equals("element")) {
			String eltName = getElementAttribute((Element) oldNode, "name");
			if (eltName != null) {
				for (Element child = (Element) getRelatedNode()
						.getFirstChild(); child != null; child = (Element) child
						.getNextSibling()) {
					if (child.getNodeName().equals("element")
							&& (eltName.equals(getElementAttribute(child,
									"ref")) || eltName
									.equals(getElementAttribute(child, "name")))) {
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Inserts a copy of newObject's node before refObject's node. The copy goes into the operator
	 * declaration, or into its parent when the operator is an element. checkInsertSequence then
	 * adds any wrapper the new content needs.
	 */
	public ASObject insertBeforeSubModel(ASObject newObject, ASObject refObject) {
		registerChange();

		Node newNode = toContentNode(newObject, true);
		Node refNode = toContentNode(refObject, false);

		// an element operator is inserted into its parent
		Node parentNode = getOperatorDecl();
		if (parentNode != null) {
			if (parentNode.getNodeName().equals("element")) {
				parentNode = parentNode.getParentNode();
			}
		}

		if (parentNode != null) {
			parentNode.insertBefore(newNode, refNode);
		}

		// depending on newObject the parent node may need a complexType
		// or sequence wrapper
		checkInsertSequence((Element) parentNode, newObject);

		// A content model argument is rebound to the inserted copy, so later calls on it edit this
		// tree.
		if (newObject instanceof ASContentModel) {
			((ASObjectImpl) newObject).setRelatedNode(newNode);
		}

		return newObject;
	}

	/**
	 * Same placement rules as insertBeforeSubModel, but appends. The return value is the sub-model
	 * count after appending, read through a fresh getSubModels list.
	 */
	public int appendsubModel(ASObject newObject) {
		registerChange();

		Node newNode = toContentNode(newObject, true);

		// an element operator is appended to its parent
		Node parentNode = getOperatorDecl();
		if (parentNode != null) {
			if (parentNode.getNodeName().equals("element")) {
				parentNode = parentNode.getParentNode();
			}
		}

		if (parentNode != null) {
			parentNode.appendChild(newNode);
		}

		// depending on newObject the parent node may need a complexType
		// or sequence wrapper
		checkInsertSequence((Element) parentNode, newObject);

		if (newObject instanceof ASContentModel) {
			((ASObjectImpl) newObject).setRelatedNode(newNode);
		}

		return getSubModels().getLength();
	}

	/**
	 * <p>
	 * Returns the node that represents asObject. When a copy is requested
	 * and asObject is an ASElementDecl with a 'ref' attribute, a clone of
	 * that element is returned; if it has a 'name' attribute instead, a
	 * fresh element referring to that name is returned.
	 * </p>
	 *
	 * @param makeCopy if true, a copy of the relatedNode is returned
	 */
	private Node toContentNode(ASObject asObject, boolean makeCopy) {
		Node result = null;
		if (asObject instanceof ASElementDeclImpl) {
			result = ((ASElementDeclImpl) asObject).getRelatedNode();
			if (makeCopy) {
				Element element = (Element) result;
				// Element may be a ref or name
				if (getElementAttribute(element, "ref") != null) {
					result = result.cloneNode(true);
				} else {
					result = createElement("element");
					addElementAttribute((Element) result, "ref",
							getElementAttribute(element, "name"));
				}
			}
			// check if parentnode is a mixed complex
			String contentType = getRelatedAttribute("content");
			// Inside a mixed content model, the copied reference becomes a local declaration: the
			// ref value moves to a name attribute.
			if (makeCopy && "mixed".equals(contentType)) {
				String name = getElementAttribute((Element) result, "ref");
				addElementAttribute((Element) result, "name", name);
				removeElementAttribute((Element) result, "ref");
			}

		} else if (asObject instanceof ASContentModelImpl) {
			result = ((ASContentModelImpl) asObject).getOperatorDecl();
			// an attached operator is copied
			if (makeCopy && result.getParentNode() != null) {
				Node original = result;
				result = result.cloneNode(true);
				complexASNoneFixup(result, original);
			}
		} else {
			throw new ASException((short) 2,
					"Arguments should be either an ASContentModel or an ASElementDecl");
		}
		return result;
	}

	/**
	 * Add minOccurs and maxOccurs if present
	 */
	private void complexASNoneFixup(Node node) {
		complexASNoneFixup(node, node);
	}

	/**
	 * Add minOccurs and maxOccurs if present
	 */
	private void complexASNoneFixup(Node result, Node original) {
		// Applies only when original is an element directly inside a complexType. That
		// complexType's minOccurs/maxOccurs are copied onto result, which may be a clone of
		// original.
		if (original.getParentNode() != null
				&& original.getNodeName().equals("element")
				&& original.getParentNode().getNodeName().equals("complexType")) {
			Element complexType = (Element) original.getParentNode();
			Element resultElt = (Element) result;

			String minOccurs = getElementAttribute(complexType, "minOccurs");
			String maxOccurs = getElementAttribute(complexType, "maxOccurs");
			if (minOccurs != null) {
				addElementAttribute(resultElt, "minOccurs", minOccurs);
			}
			if (maxOccurs != null) {
				addElementAttribute(resultElt, "maxOccurs", maxOccurs);
			}
		}
	}

	private void checkInsertSequence(Element contentModelNode,
			ASObject newObject) {

		// for <element>
		String localName = contentModelNode.getLocalName();
		// The existing children of an element operator are wrapped in a new complexType. The
		// wrapper is marked elementsOnly for an element declaration, and it is added unmarked for
		// a content model that is not already a complexType.
		if (localName.equals("element")) {
			if (newObject instanceof ASElementDecl) {
				Element complexType = createElement("complexType");
				addElementAttribute(complexType, "content", "elementsOnly");
				insertNode(contentModelNode, complexType);
			} else {
				ASContentModelImpl cm = (ASContentModelImpl) newObject;
				Node cmNode = cm.getRelatedNode();
				if (!cmNode.getLocalName().equals("complexType")) {
					// the content has to be wrapped in a complexType
					Element complexType = createElement("complexType");
					insertNode(contentModelNode, complexType);
				}
			}
		}

		// for <complexType>
		if (localName.equals("complexType")) {
			String content = getElementAttribute(contentModelNode, "content");
			if (content == null) {
				content = "";
			}
			// complexType
			if (newObject instanceof ASElementDecl) {
				// Mixed or element-only content already allows child elements, so it needs no
				// change; empty content is upgraded to elementsOnly.
				if (content.equals("mixed") || content.equals("elementOnly")
						|| content.equals("elementsOnly")) {
					// correct
				} else if (content.equals("empty")) {
					addElementAttribute(contentModelNode, "content",
							"elementsOnly");
				} else {
					// For any other content value, a complexType with a single child node is
					// handled in two ways. If that child is an element and the complexType sits
					// inside choice or sequence, the child takes the complexType's occurrence
					// bounds and replaces it. Otherwise the type is marked elementsOnly. With
					// several child nodes, which include text nodes, the children are wrapped in a
					// new sequence.
					if (contentModelNode.getChildNodes().getLength() == 1) {
						Node parent = contentModelNode.getParentNode();
						Node child = contentModelNode.getFirstChild();
						if (parent != null
								&& child.getNodeName().equals("element")
								&& (parent.getNodeName().equals("choice") || parent
										.getNodeName().equals("sequence"))) {
							complexASNoneFixup(contentModelNode
									.getFirstChild());
							parent.replaceChild(child, contentModelNode);
						} else {
							addElementAttribute(contentModelNode, "content",
									"elementsOnly");
						}
					} else {
						Element sequence = createElement("sequence");
						insertNode(contentModelNode, sequence);
					}
				}
			} else {
				// ASContentModel: remove attribute content
				// and insert sequence
				removeElementAttribute(contentModelNode, "content");
				Element sequence = createElement("sequence");
				insertNode(contentModelNode, sequence);
			}
		}
	}

	/**
	 * Moves every child into newChild in order, then makes newChild the only child. The next
	 * sibling is read before each move because appendChild detaches the child.
	 */
	private void insertNode(Node contentModelNode, Node newChild) {
		for (Node child = contentModelNode.getFirstChild(); child != null;) {
			Node nextChild = child.getNextSibling();
			newChild.appendChild(child);
			child = nextChild;
		}
		contentModelNode.appendChild(newChild);
	}

	private Node getParentHierarchy(Node refNode) {
		if (refNode == null) {
			return null;
		}
		Node parent = refNode.getParentNode();
		if ((parent != null) && (parent.equals(getRelatedNode())
				|| parent.equals(getOperatorDecl()))) {
			return parent;
		}
		return null;
	}

	/**
	 * Returns the element that contains the list operator
	 *
	 */
	protected Element getOperatorDecl() {
		return getOperatorDecl((Element) getRelatedNode());
	}

	/**
	 * Descends through first children until it reaches choice, sequence or element, or a node with
	 * no children. For example, complexType, then sequence, then element returns the sequence.
	 */
	private Element getOperatorDecl(Element elt) {
		String tagName = elt.getTagName();
		if (tagName.equals("choice") || tagName.equals("sequence")
				|| tagName.equals("element")) {
			return elt;
		} else {
			Element child = (Element) elt.getFirstChild();
			if (child == null) {
				return elt;
			} else {
				return getOperatorDecl(child);
			}
		}
	}

	private class GetSubModelsASObjectList extends ASObjectListImpl {

		@Override
		List<ASObjectImpl> getItems() {
			// An element operator gives one element declaration, looked up through its ref
			// attribute. Any other operator gives one content model per child node, in document
			// order.
			Element currentTop = getOperatorDecl();
			// an element operator yields the referenced element declaration
			String tagName = currentTop.getTagName();

			if (tagName.equals("element")) {
				Element element = getElementDeclarationElement(currentTop
						.getAttribute("ref"));
				ASElementDeclImpl elementDecl = new ASElementDeclImpl(element,
						getASDoc(), internalSubsetOnly);
				return Collections.singletonList((ASObjectImpl) elementDecl);
			}

			List<ASObjectImpl> result = new ArrayList<ASObjectImpl>();

			for (Node child = currentTop.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				result.add(new ASContentModelImpl(child, getASDoc(),
						internalSubsetOnly));
			}

			return result;
		}

		/**
		 * Lets setSubModels read the operator declaration of the model that made this list.
		 */
		private Element getEncapsulatedElement() {
			return getOperatorDecl();
		}
	}

}
