/*
 * Carries one token string, its position and a weight and component marker for full text indexing.
 * The position is either stored plainly or, when start and end flags are used, shifted left by two
 * with the flags packed into the low bits; the shifted field records which, so getActualPosition
 * can recover the plain number. The with methods build weighted copies that keep the stored
 * position and its shifted state.
 */
package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer.TextToken;

/**
 * Class to hold a term (which should be String value) and additional info 
 * regarding the position of the terms within the node.
 * 
 * 
 */
@SuppressWarnings("serial")
public class TermWithPosition implements TextToken {
	private static final long serialVersionUID = 8836139910125196536L;
	private final String term;
	private final int position;
	private final boolean shifted;
	private float weight;
	private boolean isComponent;

	/**
	 * Lets copies pass an already packed position and its shifted flag through unchanged.
	 */
	private TermWithPosition(String term, int position, boolean shifted, float weight) {
		this.term = term;
	    this.position = position;
	    this.shifted = shifted;
	    this.weight = weight;
	}
	
	public TermWithPosition(String term, int position) {
		this(term, position, false);
	}
		
	public TermWithPosition(String term, int position, boolean shifted) {
		this(term, position, shifted, 1f);
	}
	
	public TermWithPosition(String term, int position, boolean startFlag, boolean endFlag) {
		this.term = term;
		// Start sets bit value 2 and end sets bit value 1. For example, position 5 with both flags
		// gives 5<<2 = 20, then 22, then 23, and getActualPosition turns 23 back into 5.
		int pos = position << 2;
		if (startFlag) {
			pos |= 0x2;
		}
		if (endFlag) {
			pos |= 0x1;
		}
		this.position = pos;
		this.shifted = true;  // the position is shifted to hold the flags
	}

	public TermWithPosition(String term, int position, float weight, boolean isComponent, boolean startFlag, boolean endFlag) {
		this(term, position, startFlag, endFlag);
		this.weight = weight;
		this.isComponent = isComponent;
	}

	public TermWithPosition(String term, int position, float weight, boolean startFlag, boolean endFlag) {
		this(term, position, startFlag, endFlag);
		this.weight = weight;
	}

	public TermWithPosition(String term, int position, float weight) {
		this(term, position);
		this.weight = weight;
	}
	
    public TermWithPosition(String term, int position, float weight, boolean isComponent) {
	    this(term, position, weight);
	    this.isComponent = isComponent;
    }
    
    public float getWeight() {
	    return this.weight;
    }
    
    public boolean getIsComponent() {
	    return this.isComponent;
    }

	public String getToken() {
		return term;
	}
	
	/**
	 * A position value which possibly encodes start/end flags
	 */
	public int getPosition() {
		return position;
	}
	
	public int getActualPosition() {
		if (shifted) {
			// The unsigned shift drops the two flag bits.
			return position >>> 2;
		}
		return position;
	}
	
	public boolean isShifted() {
		return shifted;
	}
	
	public String toString() {
		return String.format("'%s':%d:%f:%s",term, position, weight, isComponent);
	}

	public TermWithPosition withWeightAndComponent(float useWeight, boolean component) {
		// The stored position is reused as it is, so any packed flags survive in the copy.
		TermWithPosition term = new TermWithPosition(this.term, this.position, shifted, useWeight);
		term.setIsComponent(component);
		return term;
	}

	public TermWithPosition withWeight(float useWeight) {
		return withWeightAndComponent(useWeight, false);
	}

	private void setIsComponent(boolean isComponent) {
		this.isComponent = isComponent;
	}

}
