/*
 * A leaf-only posting over a collection of keys, with no parent, children or siblings, component
 * index 0, one component and child number -1. The public constructor sets the full-text index to
 * 0, while fromKey wraps one key in a singleton list and sets it to -1.
 */
package com.minetra.core.index.external;

import com.minetra.lucene.interfaces.CompositePostingNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PostingSimple implements CompositePostingInternal {
    private static final long serialVersionUID = 90918445162842947L;
    private final Collection<?> keys;
    private final int ftiIndex;

    /**
     * Goes through the private constructor, so the result holds a one-element immutable list and
     * its full-text index is -1.
     */
    public static CompositePostingInternal fromKey(Object key) {
        return new PostingSimple(key);
    }
    
    /**
     * The collection is kept as given, not copied; a change to it shows through getValues and
     * toString.
     */
    public PostingSimple(Collection<?>  keys){
       this.ftiIndex = 0; 
       this.keys = keys;
    }
      
    private PostingSimple(Object key){
        ftiIndex = -1;
        keys = Collections.singletonList(key);
    }
    
    public List<CompositePostingNode> getChildren() {
        return null;
    }
    public CompositePostingNode getParent() {
        return null;
    }
    public CompositePostingNode getNextSibling() {
        return null;
    }

    public int getComponentIndex() {
        return 0;
    }

    public Collection<?> getValues(){
        return keys;
    }

    public boolean isLeaf() {
        return true;
    }

    @Override
    public int getFtIndex() {
        return ftiIndex;
    }

    @Override
    public int getNComponents() {
        return 1;
    }

    public String toString() {
        return "[" + keys.toString() +"]";
    }

    public int getChildNumber() {
        return -1;
    }

}
