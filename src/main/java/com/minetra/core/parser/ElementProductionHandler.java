/*
 * Turns the parsed tree of one DTD element content model into XML Schema markup appended to a
 * given element declaration, creating every new element and attribute in the XML Schema namespace
 * through the supplied DOM document. processASTRoot picks the shape from the root: ANY, EMPTY and
 * a bare #PCDATA map straight to a type, any tree that contains #PCDATA becomes mixed content
 * listing its names, and every other tree goes to processTree. That method walks the tree
 * recursively, turning sequences and choices into groups and names into element references, and
 * pushing occurrence qualifiers down onto the group or element below them.
 */
package com.minetra.core.parser;

import com.minetra.dom.DomDocument;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.Tree;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Handles an $element-production$
 */
public class ElementProductionHandler {
   private static final String SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema";
   /**
    * New nodes come from this document, so the declaration passed to insertProduction must belong
    * to it too for DOM appendChild to accept them.
    */
   private DomDocument dtdDoc;
   private Tree productionTree;

   public ElementProductionHandler(DomDocument dtdDoc, Tree productionTree) {
      this.dtdDoc = dtdDoc;
      this.productionTree = productionTree;
   }

   /**
    * Inserts a production with a tree representing a content model in an
    * element declaration.
    */
   public void insertProduction(Element eltDeclaration) throws Exception {
      processASTRoot(productionTree, eltDeclaration);
   }

   private void processASTRoot(Tree root, Element eltDeclaration) throws Exception {
      int rootType = root.getType();
      if (rootType == EltDeclarationLexer.ANY) {
         Element typeElt = createElement("complexType");
         eltDeclaration.appendChild(typeElt);
      } else if (rootType == EltDeclarationLexer.EMPTY) {
         Element typeElt = createElement("complexType");
         eltDeclaration.appendChild(typeElt);
         addElementAttribute(typeElt, "content", "empty");
      } else if (rootType == EltDeclarationLexer.PCDATA) {
         // A content model of only #PCDATA gives the declaration a type attribute of string and no
         // complexType child.
         addElementAttribute(eltDeclaration, "type", "string");
      } else {
         List<Tree> pcdataNodes = getTreeNodesByType(root, EltDeclarationLexer.PCDATA);
         // Any #PCDATA anywhere in the tree makes the content mixed, and then only the names are
         // kept: order, grouping and qualifiers are dropped, and each name node becomes one
         // element child, repeated names included.
         if (pcdataNodes.size() != 0) {
            // a production of #PCDATA
            Element typeElt = createElement("complexType");
            eltDeclaration.appendChild(typeElt);
            addElementAttribute(typeElt, "content", "mixed");

            for (Tree node : getTreeNodesByType(root, EltDeclarationLexer.NAME)) {
               String eltName = node.getText();
               Element mixedElt = createElement("element");
               typeElt.appendChild(mixedElt);
               addElementAttribute(mixedElt, "name", eltName);
            }
         } else {
            // contains one or more elements
            Element typeElt = createElement("complexType");
            eltDeclaration.appendChild(typeElt);
            addElementAttribute(typeElt, "content", "elementOnly");
            // -1 matches no token type, so the root inherits no qualifier.
            processTree(root, typeElt, -1);
         }
      }
   }

   private List<Tree> getTreeNodesByType(Tree root, int type) {
      List<Tree> result = new ArrayList<Tree>();
      getTreeNodesByType(root, type, result);
      return result;
   }

   /**
    * Pre-order walk, so a parent is collected before its children and siblings in child order.
    */
   private void getTreeNodesByType(Tree node, int type, List<Tree> result) {
      if (node.getType() == type) {
         result.add(node);
      }
      for (int i = 0; i < node.getChildCount(); i++) {
         getTreeNodesByType(node.getChild(i), type, result);
      }
   }

   private void processTree(Tree node, Element declaration, int parentType) throws Exception {
      Element elt;
      int nodeType = node.getType();
      switch (nodeType) {
      // A choice directly inside another choice adds no group; its children go into the outer
      // choice, so a nested a|(b|c) becomes one flat choice.
      case EltDeclarationLexer.OR:
         // This is classical grammar choice "|"
         if (parentType != EltDeclarationLexer.OR) {
            elt = createElement("choice");
            declaration.appendChild(elt);
            declaration = elt;
         }
         break;
      // Nested qualifiers merge: a PLUS under an optional or star node is treated as TIMES, so its
      // children get minOccurs 0 and maxOccurs unbounded.
      case EltDeclarationLexer.PLUS:
         // nested occurrence qualifiers combine to "*"
         if (parentType == EltDeclarationLexer.OPTIONAL || parentType == EltDeclarationLexer.TIMES) {
            nodeType = EltDeclarationLexer.TIMES;
         }
         break;
      case EltDeclarationLexer.OPTIONAL:
         if (parentType == EltDeclarationLexer.PLUS || parentType == EltDeclarationLexer.TIMES) {
            nodeType = EltDeclarationLexer.TIMES;
         }
         break;
      case EltDeclarationLexer.COMMA:
         // This is classical grammar sequence ","
         if (parentType != EltDeclarationLexer.COMMA) {
            elt = createElement("sequence");
            declaration.appendChild(elt);
            declaration = elt;
         }
         break;
      // A name becomes an element reference, and that element becomes the target of the qualifier
      // check below.
      case EltDeclarationLexer.NAME:
         elt = createElement("element");
         declaration.appendChild(elt);
         addElementAttribute(elt, "ref", node.getText());
         declaration = elt;
         break;
      case EltDeclarationLexer.TIMES:
         break;
      default:
         // Any other token type, for example PCDATA, which processASTRoot keeps out of this path,
         // aborts with the node text as the message.
         throw new Exception(node.getText());
      }
      // These qualifiers are not used on complexType
      if (!declaration.getTagName().equals("complexType") && nodeType != EltDeclarationLexer.OPTIONAL
            && nodeType != EltDeclarationLexer.PLUS && nodeType != EltDeclarationLexer.TIMES) {
         // The qualifier comes from the parent node and is put on the element or group created
         // for this node; a nested qualifier passes it on to its child instead.
         if (parentType == EltDeclarationLexer.TIMES) {
            // Example (a,b)*: the TIMES root adds nothing, its COMMA child creates a sequence
            // that, seeing parent TIMES, gets minOccurs 0 and maxOccurs unbounded, and a and b
            // become plain references inside it.
            addElementAttribute(declaration, "minOccurs", "0");
            addElementAttribute(declaration, "maxOccurs", "unbounded");
         }
         if (parentType == EltDeclarationLexer.PLUS) {
            addElementAttribute(declaration, "maxOccurs", "unbounded");
         }
         if (parentType == EltDeclarationLexer.OPTIONAL) {
            addElementAttribute(declaration, "minOccurs", "0");
         }
      }

      // Children take this node's possibly merged type as their parent type and go under the group
      // or element this node created, or under the same target if it created none.
      for (int i = 0; i < node.getChildCount(); i++) {
         processTree(node.getChild(i), declaration, nodeType);
      }

   }

   private Attr addElementAttribute(Element elt, String qualifiedName, String value) {
      // The attribute is created in the XML Schema namespace and replaces any attribute with the
      // same namespace and local name on the element.
      Attr attribute = dtdDoc.createAttributeNS(SCHEMA_NS_URI, qualifiedName);
      attribute.setValue(value);
      elt.setAttributeNodeNS(attribute);
      return attribute;
   }

   private Element createElement(String qualifiedName) {
      return dtdDoc.createElementNS(SCHEMA_NS_URI, qualifiedName);
   }
}
// end ElementProductionHandler
