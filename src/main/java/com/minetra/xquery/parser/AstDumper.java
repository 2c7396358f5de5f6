/*
 * Builds a DOM document that mirrors an AST for inspection. The root element is XQueryAST, an
 * optional xquery child holds the source text as CDATA, and each visited node becomes a nested
 * element named after its token type. The constructor runs the whole traversal, so getDocument and
 * toString only read a finished tree. The current field is the open element: enter pushes a child
 * element and leave pops back to its parent, so nesting follows the visit order. Axis steps also
 * get a step element holding their string form.
 */
package com.minetra.xquery.parser;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializer;

public class AstDumper extends ExprTreeVisitor<Element, Element>
{
    private final Document doc;
    private Element current;

    public AstDumper(AstNode xqueryAST, String expression)
    {
        super(null);
        doc = new DOMImplementationImpl().createDocument(null, "XQueryAST", null);
        current = doc.getDocumentElement();
        if (expression != null)
        {
            appendTextElement(current, "xquery", expression, true);
        }
        // The traversal starts with current at the root element, so top-level nodes attach
        // directly under XQueryAST.
        xqueryAST.accept(this, current);
    }

    private void pushElement(String name)
    {
        current = createElement(current, name);
    }

    private void popElement()
    {
        // The cast holds only while each pop pairs with an earlier push, because the root
        // element's parent is the Document node, not an Element.
        current = (Element)current.getParentNode();
    }
    
    public Document getDocument()
    {
        return doc;
    }

    @Override
    public String toString()
    {
        LSSerializer serializer = new DOMImplementationImpl().createLSSerializer();
        serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        return serializer.writeToString(doc);
    }
    
    private String typeName(AstNode value)
    {
        return value.getToken().getTypeName();
    }

    private Element createElement(Node parent, String elementName)
    {
        Element element = doc.createElementNS(null, elementName);
        // appendChild returns the node it appended, so the new element is both attached and
        // returned.
        return (Element)parent.appendChild(element);
    }
    
    private Element appendTextElement(Node parent, String name, String value, boolean cdata)
    {
        Element elem = createElement(parent, name);
        Node text;
        if (cdata)
        {
            text = doc.createCDATASection(value);
        }
        else
        {
            text = doc.createTextNode(value);
        }
        elem.appendChild(text);
        return elem;
    }
    
    @Override
    protected Element enter(AstNode node, Element data)
    {
        pushElement(typeName(node));
        return current;
    }
    
    @Override
    protected void leave(AstNode node, Element result, Element data)
    {
        popElement();
    }

    @Override
    public Element combine(AstNode parent, AstNode node, Element first, Element second)
    {
        // just implement pure virtual method
        return null;
    }

    @Override
    public Element visit(AxisStep node, Element data)
    {
        appendTextElement(current, "step", node.toString(), false);
        return super.visit(node, data);
    }

    @Override
    public Element visit(FunctionCallNode node, Element data)
    {
        return super.visit(node, data);
    }
}
