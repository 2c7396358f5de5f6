package com.minetra.xDB_10_3_0;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.LocationList;
import com.minetra.xpath.XPathException;
import com.minetra.xpath.XPathValue;

/**
 * Wraps an XPathValue and turns each XPathException into MinetraException 3800.
 */
public class XPointerQueryResult implements MinetraQueryResultIf {

  private XPathValue result;

  /**
   * Creates a result holding the value of the query execution.
   * @param result
   */
  public XPointerQueryResult(XPathValue result) {
    this.result = result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.minetra.query.interfaces.MinetraQueryResultIf#getStringValue()
   */
  @Override
  public String getStringValue() {
    try {
      return result.getStringValue();
    } catch (XPathException e) {
      throw new MinetraException(3800, e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.minetra.query.interfaces.MinetraQueryResultIf#getBooleanValue()
   */
  @Override
  public boolean getBooleanValue() {
    try {
      return result.getBooleanValue();
    } catch (XPathException e) {
      throw new MinetraException(3800, e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.minetra.query.interfaces.MinetraQueryResultIf#getNumberValue()
   */
  @Override
  public double getNumberValue() {
    try {
      return result.getNumberValue();
    } catch (XPathException e) {
      throw new MinetraException(3800, e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.minetra.query.interfaces.MinetraQueryResultIf#getLocationSetValue()
   */
  @Override
  public MinetraLocationIteratorIf getLocationSetValue() {
    try {
      // A raw value that is not a LocationList throws ClassCastException, which is not converted.
      LocationList sList = (LocationList) result.getRawValue();
      return sList.getLocationIterator();
    } catch (XPathException e) {
      throw new MinetraException(3800, e);
    }
  }

  /**
   * Get the type of the result, processor dependent value.
   *
   * @return The result type.
   */
  @Override
  public short getType() {
    // The type code is passed through unchanged.
    return result.getType();
  }
}
