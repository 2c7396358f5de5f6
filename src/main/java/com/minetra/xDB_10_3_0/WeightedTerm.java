/*
 * Holds a thesaurus term string with a weight, and the weight defaults to 1.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;

public class WeightedTerm implements MinetraThesaurusHandlerIf.ThesaurusTerm {
	private final String value;
	private final float weight;
	
	public WeightedTerm(String value) {
		this (value, 1);
	}
	
	public WeightedTerm(String value, float weight) {
		this.value = value;
		this.weight = weight;
	}
	
	@Override
	public String getValue() {
		return value;
	}
	
	@Override
	public float getWeight() {
		return weight;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality looks only at the value and accepts any ThesaurusTerm implementation, so terms
		// that differ only in weight are equal, and hashCode matches this by hashing the value
		// alone.
		if (!(o instanceof MinetraThesaurusHandlerIf.ThesaurusTerm)) {
			return false;
		}
		if (value == null) {
			return ((MinetraThesaurusHandlerIf.ThesaurusTerm)o).getValue() == null;
		}
		return value.equals(((MinetraThesaurusHandlerIf.ThesaurusTerm)o).getValue());
	}
	
	@Override
	public int hashCode() {
		return (value == null? 0 : value.hashCode());
	}
	
	@Override
	public String toString() {
		// %f uses the default locale, so the weight may print with a comma as the decimal
		// separator.
		return String.format("'%s':%f", value, weight);
	}
}
