package com.minetra.versioning;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.error.MinetraException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Class that implements node comparison by calculating MD5 digests over them.
 * Digests are calculated by {@link #getDigest}.
 */
final class MinetraComparator
{
    /**
     * Digest instances for reuse. getDigest recurses, so every level pops its own instance and
     * pushes it back only after its digest is finished.
     */
    private final Stack<MessageDigest> messageDigestStack = new Stack<MessageDigest>();
    
    boolean compareShallow(DomNode o1, DomNode o2)
    {
        // Only the nodes' own type, name, value and attributes are compared, never their children.
        return Arrays.equals(getDigest(o1, false), getDigest(o2, false));
    }
        
    /**
     * In order for a few functions to work, some parts of the xml must (deterministicly) 
     * be changed before generating the digest in order to make a proper comparison possible. 
     * As of now only the list of attributes is sorted according to their expanded names.  
     *     
     * @param node the node to calculate the digest of
     * @param deep whether the child nodes are included in the digest
     * @return the digest of the node
     */
    byte[] getDigest(DomNode node, boolean deep)
    {
        MessageDigest md = getMessageDigest();
        
        // The node type goes in first, so a text node and a comment with the same value get
        // different digests.
        md.update((byte) node.getNodeType());
        
        switch(node.getNodeType()){
        case DomNode.CDATA_SECTION_NODE:
        case DomNode.COMMENT_NODE:
        case DomNode.TEXT_NODE:
            md.update(getBytes(node.getNodeValue()));
            break;
        case DomNode.ELEMENT_NODE:
            md.update(getBytes(getExpandedName(node)));
            DomElement element = (DomElement) node;
            updateDigestWithAttributes(md, element);
            break;
        case DomNode.ENTITY_REFERENCE_NODE:
            // An entity reference always includes its children, even when deep is false.
            DomNode child = node.getFirstChild();
            md.update(getBytes(getExpandedName(node)));
            while(child != null){
                md.update(getDigest(child, true));
                child = child.getNextSibling();
            }
            break;
        case DomNode.PROCESSING_INSTRUCTION_NODE:
            md.update(getBytes(node.getNodeName()));
            md.update(getBytes(node.getNodeValue()));
            break;
        case DomNode.DOCUMENT_TYPE_NODE: 
            DomDocumentType doctype = (DomDocumentType) node;
            md.update(getBytes(doctype.getNodeName()));                    
            String publicId = doctype.getPublicId();
            // A null id is skipped, because getBytes cannot encode null.
            if(publicId != null)
                md.update(getBytes(publicId));
            String systemId = doctype.getSystemId();
            if(systemId != null)
                md.update(getBytes(systemId));
            DomSchemaDocument dtd = doctype.getInternalSubsetDoc();
            if(dtd != null)
                md.update(getDigest(dtd, true));  
            break;
        default:
            // other node types only contribute their node type
            break;
        }
        
        if(deep){
            DomNode child = node.getFirstChild();
            while(child != null){
                md.update(getDigest(child, true));
                child = child.getNextSibling();
            }                
        }
        
        // digest() also resets md. Pushing it back only now keeps the recursive calls above from
        // using an instance that is still in use.
        byte[] digest = md.digest();        
        messageDigestStack.push(md);        
        return digest;
    }    
    
    private MessageDigest getMessageDigest()
    {
        // A new instance is made when the pool is empty, and a missing MD5 provider becomes an
        // MinetraException.
        if(messageDigestStack.isEmpty()){
            try{
                return MessageDigest.getInstance("MD5");
            }catch(NoSuchAlgorithmException nsae){
                throw new MinetraException(MinetraException.INTERNAL_ERROR, nsae);
            }
        }else{
            MessageDigest md = messageDigestStack.pop();
            md.reset();
            return md;        
        }
    }

    private static byte[] getBytes(String s)
    {
        try{
            // UTF-16BE uses two bytes per char in a fixed byte order, so digests do not depend on
            // the platform charset.
            return s.getBytes("UTF-16BE");
        }catch(UnsupportedEncodingException uee){
            throw new MinetraException(MinetraException.INTERNAL_ERROR, uee);
        }
    }
    
    /**
     * Returns the expanded name for a given node
     * 
     * @param node The node to returns the expanded name of
     * @return The expanded name for a given node
     */
    private static String getExpandedName(Node node) {        
        String nodeName = node.getNodeName();
        String namespaceURI = node.getNamespaceURI();
        if(namespaceURI == null) {
            return nodeName;
        }else{
            // For example, namespace "urn:x" and node name "p:a" give "urn:x/p:a".
            return namespaceURI + "/" + nodeName;
        }
    }    

    private final static class Attribute 
    {        
        final String expandedName;
        final String value;
        String rawValue;
        
        Attribute(String expandedName, String value)
        {
            this.expandedName = expandedName;
            this.value = value;
        }
    }
    
    /**
     * Update digest with sorted list of attributes
     */
    private void updateDigestWithAttributes(MessageDigest md, DomElement element)
    {        
        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        DomAttr attr = element.getFirstAttr();
        while(attr != null){
            Attribute attribute = new Attribute(getExpandedName(attr), attr.getValue());
            // The raw value is set apart from the constructor, because it may be null.
            attribute.rawValue = attr.getRawValue();                           
            attributes.add(attribute);
            attr = attr.getNextAttr(); 
        }
        
        // Sorting by expanded name makes the digest independent of the order the attributes are
        // stored in.
        Collections.sort(attributes, new Comparator<Attribute>(){
            @Override
            public int compare(Attribute o1, Attribute o2) {                
                return o1.expandedName.compareTo(o2.expandedName);
            }
        });

        for(Attribute attribute : attributes){
            md.update(getBytes(attribute.expandedName));
            md.update(getBytes(attribute.value));
            if(attribute.rawValue != null){   
                // If the rawValue is null the attribute was defaulted so that
                // it's rawForm isn't available at this time.
                md.update(getBytes(attribute.rawValue));
            }
        }
    }
}
