package com.minetra.versioning;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.xupdate.EditOperation;
import com.minetra.xupdate.InsertAfter;
import com.minetra.xupdate.InsertAppend;
import com.minetra.xupdate.Remove;
import com.minetra.xupdate.MinetraXUpdateQuery;

import java.util.Deque;
import java.util.LinkedList;

/**
 * This class is responsible for maintaining a list of xupdate commands that can be applied to a document
 * in order to transform it into the next version. The instructions received by this handler are the reverse
 * of those instructions than can be applied to a new version in order to recreate it's predecessor.
 * <p>
 * The called methods have the following form:
 * {@link #nodeRemoved}: node was added, remove it again<br> 
 * {@link #nodeInserted}: node was removed, add it again<br> 
 */

class XUpdateDiffHandler
{
    private final DomDocument document;
    /**
     * Operations are kept newest first, so the query undoes the received changes in reverse order.
     */
    private final Deque<EditOperation> editOperations  = new LinkedList<EditOperation>();  
        
    XUpdateDiffHandler(DomDocument document)
    {
        this.document = document;
    }  
    
    void nodeRemoved(DomNode node) 
    {
        // The previous sibling has to be read here, before the node is detached below.
        if(node.getPreviousSibling() == null) {
            // The node is the first child node
            addOperation(InsertAppend.createInsertAppend(document, node));            
        }else{     
            addOperation(InsertAfter.createInsertAfter(document, node));
        }
        
        DomNode parentNode = node.getParentNode();
        // A node without a parent is still recorded as an operation but is not detached.
        if(parentNode != null){   
            parentNode.removeChild(node);
            node.unregisterAsExternal();
        }        
    }


    /**
     * Copies newNode into this document at the matching old position and records a Remove for the
     * copy, so the query deletes it again.
     */
    void nodeInserted(DomNode newNode, DomNode oldContextNode, DomNode oldContextPrev, DomNode oldContextParent, DomNode newContextNode)
    {        
        // Copy into the old version
        DomNode oldNode = document.copyNode(newNode);   

        // Find correct place and insert there
        if(newContextNode.equals(newNode)){
            // When newNode is the context node itself, its old place is given directly by
            // oldContextPrev and oldContextParent.
            if(oldContextPrev == null){
                // Insert as first child
                DomNode oldFirstChild = oldContextParent.getFirstChild();
                oldContextParent.insertBefore(oldNode, oldFirstChild);
            }else{
                // Insert after the previous sibling
                insertAfter(oldContextParent, oldNode, oldContextPrev);
            }   
        }else{
            // Otherwise the position is taken as a path relative to newContextNode and resolved
            // against oldContextNode.
            DomNode newPrev = newNode.getPreviousSibling();
            if(newPrev == null){
                DomNode newParent = newNode.getParentNode();
                DomNode oldParent;
                // The parent is the context node itself, so no path lookup is needed.
                if(newContextNode.equals(newParent)){
                    oldParent = oldContextNode;
                }else{    
                    String select = EditOperation.getNodePosition(newParent, newContextNode);
                    oldParent = EditOperation.getNodeFromNodePosition(select, oldContextNode);
                }
                
                DomNode oldFirstChild = oldParent.getFirstChild();
                oldParent.insertBefore(oldNode, oldFirstChild);
            }else{
                String select = EditOperation.getNodePosition(newPrev, newContextNode);
                DomNode oldPrev = EditOperation.getNodeFromNodePosition(select, oldContextNode);
                DomNode oldParent = oldPrev.getParentNode();                
                insertAfter(oldParent, oldNode, oldPrev);
            }
        }        

        // Register edit operation
        Remove remove = Remove.createRemove(document, oldNode);
        addOperation(remove);
    }    
    
    /**
     * Puts oldNode right after oldPrev, appending when oldPrev is the last child.
     */
    private void insertAfter(DomNode oldParent, DomNode oldNode, DomNode oldPrev)
    {
        DomNode oldNextSibling = oldPrev.getNextSibling();
        if(oldNextSibling == null){
            oldParent.appendChildAllowingDoubleDocElem(oldNode);
        }else{
            oldParent.insertBeforeAllowingDoubleDocElem(oldNode, oldNextSibling);
        }   
    }    
    

    MinetraXUpdateQuery getUpdateQuery()
    {        
        return MinetraXUpdateQuery.createMinetraXUpdateQuery(document, editOperations);        
    }
    
    private void addOperation(EditOperation operation)
    {
        editOperations.addFirst(operation);        
    }
}
