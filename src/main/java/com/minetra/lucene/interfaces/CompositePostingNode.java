package com.minetra.lucene.interfaces;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A node of a hierarchy of values associated with a single posting value.
 */
public interface CompositePostingNode extends Serializable {
    /**
     * Returns parent node of this node.
     * 
     * @return parent node
     */
    public CompositePostingNode getParent();

    /**
     * Returns the next sibling of this node.
     * 
     * @return next sibling
     */
    public CompositePostingNode getNextSibling();

    /**
     * Returns the child nodes of this node.
     * 
     * @return child nodes
     */
    public List<? extends CompositePostingNode> getChildren();

    /**
     * Returns the index of the component represented by this node.
     * 
     * @return index of represented component
     */
    public int getComponentIndex();

    /**
     * Returns the values of this node.
     * 
     * @return collection of values
     */
    public Collection<?> getValues();

    /**
     * Returns whether this node is a leaf node in this tree.
     * 
     * @return true if this node is a leaf otherwise false
     */
    public boolean isLeaf();

    /**
     * Returns the number of this node among its siblings.
     * 
     * @return child number
     */
    public int getChildNumber();
}
