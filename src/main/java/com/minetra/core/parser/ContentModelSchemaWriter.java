/*
 * Turns a parsed DTD-style content-model tree into XML Schema markup appended under a given
 * element declaration, building every node through the shared DomDocument in the XSD namespace.
 * writeDeclaration hands the stored tree to writeComplexType, which picks the model kind from the
 * root token and, for element-only models, starts the recursive writeParticle walk. writeParticle
 * passes each node's token type down to its children, so nested commas or bars merge into one
 * sequence or choice and repeaters become occurrence attributes on their child. findNodesOfType
 * drives the mixed-content test and the mixed element list.
 */
package com.minetra.core.parser;

import com.minetra.dom.DomDocument;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.Tree;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Write the content model as XML schema snippet.
 * 
 * Subsequent elements are collected into a surrounding sequence or choice.
 */
public class ContentModelSchemaWriter 
{
    // information
    private final DomDocument document;
    /**
     * Root of the content-model tree; its node types are compared against the EltDeclarationLexer
     * token constants.
     */
    private final Tree productionTree;
    
    // constants
    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    
    public ContentModelSchemaWriter(
        DomDocument document, Tree productionTree)
    {
        this.document = document;
        this.productionTree = productionTree;
    }
    
    public void writeDeclaration(Element eltDeclaration)
    throws Exception
    {
        // Appends to eltDeclaration rather than replacing its content, so each call adds another
        // complexType or sets the type attribute again.
        writeComplexType(productionTree, eltDeclaration);
    }
    
    private void writeComplexType(Tree root, Element eltDeclaration)
    throws Exception
    {
        int rootType = root.getType();
        // Root kinds are tested in order: ANY, EMPTY and PCDATA match only when the whole model is
        // that single token; otherwise a PCDATA anywhere in the tree makes the model mixed, and
        // only a tree with no PCDATA at all is written as element-only.
        if (rootType == EltDeclarationLexer.ANY) {
            // <xs:complexType />
            eltDeclaration.appendChild(createElement("complexType"));
        }

        else if (rootType == EltDeclarationLexer.EMPTY) {
            // <xs:complexType content="empty" />
            Element typeElt = createElement("complexType");
            eltDeclaration.appendChild(typeElt);
            setAttribute(typeElt, "content", "empty");
        }
            
        else if (rootType == EltDeclarationLexer.PCDATA) {
            // <xs:element name="elementName" type="string" />
            setAttribute(eltDeclaration, "type", "string");
        }
        
        else if (findNodesOfType(root, EltDeclarationLexer.PCDATA).size() != 0) {
            // mixed content model.
            
            // <xs:complexType content="mixed"
            Element typeElt = createElement("complexType");
            eltDeclaration.appendChild(typeElt);
            setAttribute(typeElt, "content", "mixed");
            
            // <xs:element name="nestedElementName" />
            for (Tree nameNode : findNodesOfType(root, EltDeclarationLexer.NAME)) {
                // Each NAME occurrence, in depth-first pre-order, becomes a local element with a
                // name attribute, so operators and repeaters are dropped and a name that appears
                // twice gives two children; for example (#PCDATA|b|a) yields b then a.
                String eltName = nameNode.getText();
                Element mixedElt = createElement("element");
                typeElt.appendChild(mixedElt);
                setAttribute(mixedElt, "name", eltName);
            }
        }
        
        else {
            // complex content model
            
            // <xs:complexType content="elementOnly">
            Element typeElt = createElement("complexType");
            eltDeclaration.appendChild(typeElt);
            setAttribute(typeElt, "content", "elementOnly");
            
            // Passes -1 as parentType, which matches no token, so a root COMMA or OR always opens
            // its own sequence or choice and no occurrence attributes are taken from a parent.
            writeParticle(root, typeElt, -1);
        }
    } 
    
    // collects all nodes of the given token type in the tree
    private List<Tree> findNodesOfType(Tree root, int type) {
        // Walks depth-first from root, root included, so matches come back in pre-order.
        List<Tree> result = new ArrayList<>();
        collectNodesOfType(root, type, result);
        return result;
    }

    private void collectNodesOfType(Tree node, int type, List<Tree> result) {
        if (node.getType() == type) {
            result.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectNodesOfType(node.getChild(i), type, result);
        }
    }
    
    /**
     * declaration is the element new particles are appended to; parentType is the possibly
     * rewritten type of the calling node. For a tree COMMA(a, TIMES(COMMA(b, c))) the result is
     * sequence[a, sequence minOccurs=0 maxOccurs=unbounded [b, c]].
     */
    private void writeParticle(Tree node, Element declaration, int parentType) 
    throws Exception
    {
        int nodeType = node.getType();
        
        switch (nodeType) {
        
            case EltDeclarationLexer.NAME: {
                // <xs:element ref="eltName" />
                Element eltElt = createElement("element");
                declaration.appendChild(eltElt);
                setAttribute(eltElt, "ref", node.getText());
                
                // Replacing declaration lets the occurrence block below target this element and
                // nests any children of the NAME inside it.
                declaration = eltElt;
                break;
            }
            
            case EltDeclarationLexer.COMMA:
                // A comma directly under a comma reuses the enclosing sequence, e.g.
                // COMMA(COMMA(a, b), c) gives one sequence holding a, b, c.
                if (parentType != EltDeclarationLexer.COMMA) {
                    // <xsd:sequence>
                    Element seqElt = createElement("sequence");
                    declaration.appendChild(seqElt);
                    declaration = seqElt;
                }
                break;
                
            case EltDeclarationLexer.OR:
                // Same flattening for bars: OR(OR(a, b), c) gives one choice holding a, b, c.
                if (parentType != EltDeclarationLexer.OR) {
                    // <xsd:choice>
                    Element choiceElt = createElement("choice");
                    declaration.appendChild(choiceElt);
                    declaration = choiceElt;
                }
                break;
            
            // OPTIONAL inside another repeater behaves like TIMES
            case EltDeclarationLexer.OPTIONAL:
                // Rewriting nodeType changes what the children see as parentType:
                // PLUS(OPTIONAL(a)) gives a minOccurs=0 and maxOccurs=unbounded, while OPTIONAL
                // under OPTIONAL stays OPTIONAL.
                if (parentType == EltDeclarationLexer.PLUS ||
                    parentType == EltDeclarationLexer.TIMES) {
                        nodeType = EltDeclarationLexer.TIMES;
                }
                break;
                
            // PLUS inside another repeater behaves like TIMES
            case EltDeclarationLexer.PLUS:
                if (parentType == EltDeclarationLexer.OPTIONAL ||
                    parentType == EltDeclarationLexer.TIMES) {
                        nodeType = EltDeclarationLexer.TIMES; 
                    }
                break;
            
            // TIMES keeps its type whatever its parent is.
            case EltDeclarationLexer.TIMES:
                break;
                
            default:
                // Any other token type, such as ANY or EMPTY below the root, aborts with an
                // Exception whose message is the node text.
                throw new Exception(node.getText());
        }
        
        // skip repeaters inside complexType
        if (! declaration.getTagName().equals("complexType") &&
            nodeType != EltDeclarationLexer.OPTIONAL &&
            nodeType != EltDeclarationLexer.PLUS &&
            nodeType != EltDeclarationLexer.TIMES) {
        
            // Repeater nodes write nothing themselves and the complexType never receives
            // occurrence attributes; the element or group just made under a repeater gets them
            // from that repeater's type.
            if (parentType == EltDeclarationLexer.TIMES) {
                // * repeater: minOccurs=0, maxOccurs= "unbounded"
                setAttribute(declaration, "minOccurs", "0");
                setAttribute(declaration, "maxOccurs", "unbounded");
            }
            if (parentType == EltDeclarationLexer.PLUS) {
                // 1 or more: maxOccurs= "unbounded"
                setAttribute(declaration, "maxOccurs", "unbounded");
            }
            if (parentType == EltDeclarationLexer.OPTIONAL) {
                // 0 or 1: minOccurs=0
                setAttribute(declaration, "minOccurs", "0");
            }
        }
        
        // Children receive the possibly rewritten nodeType and the possibly replaced declaration,
        // so a repeater passes its parent's container through unchanged.
        for (int i = 0; i < node.getChildCount(); i++) {
                writeParticle(node.getChild(i), declaration, nodeType);
        }
    }  

    private Attr setAttribute(
                Element elt,
                String qualifiedName, // <prefix: > <LocalName>
                String value)
    {
        // Attaching with setAttributeNodeNS replaces an existing attribute of the same namespace
        // and local name rather than adding a second one.
        Attr attribute = document.createAttributeNS(XSD_NAMESPACE, qualifiedName);
        attribute.setValue(value);
        elt.setAttributeNodeNS(attribute);
        return attribute;
    }
     
    private Element createElement(String qualifiedName) {
        // Names are passed unprefixed, e.g. "sequence", so the tag name is the bare name;
        // writeParticle's complexType check relies on that.
        return document.createElementNS(
            XSD_NAMESPACE, qualifiedName);
    }
}
