/*
 * Wraps one XPath evaluation result and reads it as a string, boolean, number or location set.
 * Each of these four getters turns an XPathException into a MinetraException with
 * INVALID_RESULT_TYPE, keeping the original as its cause.
 */
package com.minetra.query;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.SortedUniqueDoubleList;
import com.minetra.xpath.XPathException;
import com.minetra.xpath.XPathResult;

public class MinetraXPathQueryResult implements MinetraQueryResultIf {
	private XPathResult result;

	/**
	 * The result is stored as given and not copied, so every getter reads this same object.
	 */
	public MinetraXPathQueryResult(XPathResult result) {
		this.result = result;
	}

	@Override
	public String getStringValue() {
		// Every evaluation error is reported as MinetraException 3800, with the cause kept.
		try {
			return result.getStringValue();
		} catch (XPathException e) {
			throw new MinetraException(MinetraException.INVALID_RESULT_TYPE, e);
		}
	}

	@Override
	public boolean getBooleanValue() {
		try {
			return result.getBooleanValue();
		} catch (XPathException e) {
			throw new MinetraException(MinetraException.INVALID_RESULT_TYPE, e);
		}
	}

	@Override
	public double getNumberValue() {
		try {
			return result.getNumberValue();
		} catch (XPathException e) {
			throw new MinetraException(MinetraException.INVALID_RESULT_TYPE, e);
		}
	}

	@Override
	public MinetraLocationIteratorIf getLocationSetValue() {
		try {
			// The cast relies on node-set results being wrapped in a SortedUniqueDoubleList, as
			// MinetraXPathQuery.execute does.
			SortedUniqueDoubleList sList = (SortedUniqueDoubleList) result.getNodeSetValue();
			return sList.iterator();
		} catch (XPathException e) {
			throw new MinetraException(MinetraException.INVALID_RESULT_TYPE, e);
		}
	}

	@Override
	public short getType() {
		// This getter has no try block, so callers can check the type before calling a getter.
		// MinetraXPathQuery.execute treats type 1 as a node set.
		return result.getType();
	}

}
