/*
 * A leaf posting holding exactly one key in an immutable singleton list. It has no parent,
 * children or siblings, its component index is 0, it has one component and its child number is -1.
 */
package com.minetra.core.index.external;

import com.minetra.lucene.interfaces.CompositePostingNode;

import java.util.Collections;
import java.util.List;

public class SingleValuePosting implements CompositePostingInternal {

    /**
     * generated
     */
    private static final long serialVersionUID = 6719562328439551652L;
	private final List<Object> keys;
	private final int ftIndex;
	
	/**
	 * The caller supplies the full-text component index; a null key gives a one-element list that
	 * holds null.
	 */
	public SingleValuePosting(Object key, int ftIndex){
	    this.ftIndex = ftIndex;
	    this.keys = Collections.singletonList(key);
	}

    /**
     * Without an explicit index, the full-text index is -1, the same value PostingSimple.fromKey
     * uses.
     */
    public SingleValuePosting(Object key) {
        this.ftIndex = -1;
        this.keys = Collections.singletonList(key);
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

	public List<?> getValues(){
		return keys;
	}
	
	public boolean isLeaf() {
		return true;
	}

	@Override
	public int getFtIndex() {
		return ftIndex;
	}

	@Override
	public int getNComponents() {
		return 1;
	}

	public int getChildNumber() {
		return -1;
	}

}
