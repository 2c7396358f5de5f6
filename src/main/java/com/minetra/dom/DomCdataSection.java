/*
 * CDATA section node that reuses DomText behaviour, reports the name "#cdata-section" and DOM type
 * 4, and always counts as not element-content whitespace; trying to set that flag throws an
 * internal error.
 */
package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import org.w3c.dom.CDATASection;

public abstract class DomCdataSection extends DomText implements CDATASection {

	DomCdataSection(final Page database, final int slot) {
		super(database, slot);
	}

	@Override
	public String getNodeName() {
		return "#cdata-section";
	}

	@Override
	public short getNodeType() {
		return 4;
	}

	/**
	 * Not allowed on a CDATA section; always throws.
	 */
	@Override
	void setNotElementContentWhitespace(final boolean value) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attempt to set NotElementContentWhitespace on CDATA section");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean getNotElementContentWhitespace() {
		return true;
	}
}
