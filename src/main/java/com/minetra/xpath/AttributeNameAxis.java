/*
 * Iterates over the context node's attributes whose postfix and namespace codes equal the ones
 * resolved from the axis name. getFirst resolves the codes in the context's name base, loads the
 * attribute map and scans for the first match. getNext resumes the scan after lastIndex, so it
 * must follow getFirst. getSize counts matches separately and caches the count in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;

import org.w3c.dom.NamedNodeMap;

public class AttributeNameAxis
    extends NameAxis
{
    private transient NamedNodeMap attributes;
    /**
     * Position in the attribute map of the last attribute examined; getNext continues from the
     * next slot.
     */
    private int lastIndex;

    public AttributeNameAxis(QName name)
    {
        super(name);
    }

    public DomLocation getMin()
    {
        return getFirst();
    }

    public DomLocation getFirst()
    {
        setCodes(contextNode.getNameBase());
        // currentIndex counts up by one per match, so it is 1 after the first match.
        currentIndex = 0;
        lastIndex = 0;
        attributes = contextNode.getAttributes();
        // A context without attributes yields no nodes.
        if(attributes == null)
        {
            currentNode = null;
            return currentNode;
        }
        for(int i = 0; i < attributes.getLength(); i++)
        {
            lastIndex = i;
            currentNode = (DomLocation)attributes.item(i);
            if(((DomAttr)currentNode).getNameBasePostfixCode() == nameBasePostfixCode
                && ((DomAttr)currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)
            {
                currentIndex++;
                return currentNode;
            }
        }

        currentNode = null;
        return currentNode;
    }

    public DomLocation getNext()
    {
        for(int i = lastIndex + 1; i < attributes.getLength(); i++)
        {
            lastIndex = i;
            currentNode = (DomLocation)attributes.item(i);
            if(((DomAttr)currentNode).getNameBasePostfixCode() == nameBasePostfixCode
                && ((DomAttr)currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)
            {
                currentIndex++;
                return currentNode;
            }
        }

        currentNode = null;
        return currentNode;
    }

    public int getSize()
    {
        // The codes are resolved before the cache check, so they are set even when the cached size
        // is returned.
        setCodes(contextNode.getNameBase());
        if(size != -1){
            return size;
        }
        size = 0;
        NamedNodeMap attrs = contextNode.getAttributes();
        if(attrs == null){
            size = 0;
            return size;
        }
        for(int i = 0; i < attrs.getLength(); i++)
        {
            DomLocation cNode = (DomLocation)attrs.item(i);
            if(((DomAttr)cNode).getNameBasePostfixCode() == nameBasePostfixCode
                    && ((DomAttr)cNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)
            {
                size++;
            }
        }
        return size;
    }


    public NodeSet copy()
    {
        // The copy carries over only the name.
        return new AttributeNameAxis(name);
    }
}
