/*
 * Provides a text AttributeSet that holds only a foreground colour. The static get method returns
 * one shared instance for each colour, so repeated requests for the same colour reuse one object.
 * Each query is answered from the single color field under the StyleConstants.Foreground key, and
 * there is no resolve parent.
 */
package com.minetra.adminclient.highlight;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Contains attributes to set foreground color.
 */
final class ForegroundColorAttributeSet implements AttributeSet {

	/**
	 * Entries are never removed: each colour not yet present is appended, and get scans the list
	 * in order.
	 */
	private static final Collection<ForegroundColorAttributeSet> INSTANCES = new ArrayList<ForegroundColorAttributeSet>();
	
	private final Color color;
	
	ForegroundColorAttributeSet(Color color) {
		this.color = color;
	}
	
	/**
	 * @param color set the foreground color.
	 * @return a AttributeSet created for this color, or an existing AttributeSet for this color.
	 */
	static AttributeSet get(Color color) {
		synchronized (INSTANCES) {
			for (ForegroundColorAttributeSet c: INSTANCES) {
				// Matching uses Color.equals, so two separate Color objects with the same value
				// resolve to one instance.
				if (color.equals(c.color)) {
					return c;
				}
			}
			ForegroundColorAttributeSet c = new ForegroundColorAttributeSet(color);
			INSTANCES.add(c);
			return c;
		}
	}
	
	public int getAttributeCount() {
		return 1;
	}

	public boolean isDefined(Object attrName) {
		return StyleConstants.Foreground.equals(attrName);
	}

	public boolean isEqual(AttributeSet attr) {
		// True only when attr holds exactly one attribute, namely Foreground with an equal colour.
		return attr.getAttributeCount() == 1 && containsAttributes(attr);
	}

	public AttributeSet copyAttributes() {
		// Returning this is enough because color is final and no method changes it.
		return this;
	}

	public Object getAttribute(Object key) {
		if (StyleConstants.Foreground.equals(key)) {
			return color;
		} else {
			return null;
		}
	}

	public Enumeration<?> getAttributeNames() {
		return Collections.enumeration(Collections.singleton(StyleConstants.Foreground));
	}

	public boolean containsAttribute(Object name, Object value) {
		return StyleConstants.Foreground.equals(name) && color.equals(value);
	}

	public boolean containsAttributes(AttributeSet attributes) {
		Enumeration<?> e = attributes.getAttributeNames();
		while (e.hasMoreElements()) {
			Object name = e.nextElement();
			// Fails on the first name that is not Foreground or whose value differs; an empty set
			// yields true.
			if (!containsAttribute(name, attributes.getAttribute(name))) {
				return false;
			}
		}
		return true;
	}

	public AttributeSet getResolveParent() {
		return null;
	}

}
