package com.minetra.query;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;

/**
 * An immutable implementation of MinetraThesaurusHandlerIf.ThesaurusTerm
 * 
 */
public class DefaultThesaurusTerm implements MinetraThesaurusHandlerIf.ThesaurusTerm {

	private final String value;

	private final float weight;

	/**
	 * Creates a new instance of DefaultThesaurusTerm with weight <code>1.0</code>.
	 * 
	 * @param value
	 *            the value associated with this term.
	 */
	public DefaultThesaurusTerm(String value) {
		this(value, 1.0f);
	}
	
	/**
	 * Creates a new instance of DefaultThesaurusTerm.
	 * 
	 * @param value
	 *            the value associated with this term.
	 * @param weight
	 *            the weight of this term
	 */
	public DefaultThesaurusTerm(String value, float weight) {
		this.value = value;
		this.weight = weight;
	}

	/**
	 * Returns the value associated with this term.
	 * 
	 * @return the value associated with this term.
	 */
	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Gets the weight of this term. The default weight is <code>1.0</code>
	 * 
	 * @return the weight of this term
	 */
	@Override
	public float getWeight() {
		return weight;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses the value only. The weight is ignored, and any ThesaurusTerm
		// implementation with an equal value matches.
		if (!(o instanceof MinetraThesaurusHandlerIf.ThesaurusTerm))
			return false;
		return (value == null ? 
				((MinetraThesaurusHandlerIf.ThesaurusTerm) o).getValue() == null : value.equals(((MinetraThesaurusHandlerIf.ThesaurusTerm) o).getValue()));
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals: based on the value only, with 0 for a null value.
		return (value == null ? 0 : value.hashCode());
	}
	
	@Override
	public String toString() {
		// %f gives six decimals in the default locale, e.g. 'car':1.000000. A null value prints as
		// null.
		return String.format("'%s':%f", value, weight);
	}
}
