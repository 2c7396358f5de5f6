package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.SortedUniqueDoubleList;
import com.minetra.xpath.XPathException;
import com.minetra.xpath.XPathObject;

/**
 * The implementation of the MinetraQueryResultIf interface.
 */
public class QueryResult implements MinetraQueryResultIf
{

  /**
   * The evaluation result.
   */
  private XPathObject result;

  /**
   * Constructs an QueryResult object.
   * 
   * @param result The evaluation result
   */
  public QueryResult( XPathObject result )
  {
    this.result = result;
  }

  /**
   * Returns the evaluation result as a String.
   * 
   * @return The evaluation result as a String.
   */
  @Override
  public String getStringValue()
  {
    // Every accessor except getType rethrows XPathException as MinetraException 3800 and keeps the
    // cause.
    try
    {
      return result.getStringValue();
    }
    catch ( final XPathException e )
    {
      throw new MinetraException( MinetraException.INVALID_RESULT_TYPE, e );
    }
  }

  /**
   * Returns the evaluation result as a boolean.
   * 
   * @return The evaluation result as a boolean.
   */
  @Override
  public boolean getBooleanValue()
  {
    try
    {
      return result.getBooleanValue();
    }
    catch ( final XPathException e )
    {
      throw new MinetraException( MinetraException.INVALID_RESULT_TYPE, e );
    }
  }

  /**
   * Returns the evaluation result as a double.
   * 
   * @return The evaluation result as a double.
   */
  @Override
  public double getNumberValue()
  {
    try
    {
      return result.getNumberValue();
    }
    catch ( final XPathException e )
    {
      throw new MinetraException( MinetraException.INVALID_RESULT_TYPE, e );
    }
  }

  /**
   * Returns an iterator over the evaluation result, if the result was a node
   * set.
   * 
   * @return The node set as an MinetraLocationIteratorIf
   */
  @Override
  public MinetraLocationIteratorIf getLocationSetValue()
  {
    try
    {
      // The cast holds for type 1 results from XPathQuery.evaluate. Any XPathException raised
      // during conversion becomes 3800.
      final SortedUniqueDoubleList nodeList = (SortedUniqueDoubleList)result.toNodeSet();
      return nodeList.iterator();
    }
    catch ( final XPathException e )
    {
      throw new MinetraException( MinetraException.INVALID_RESULT_TYPE, e );
    }
  }

  /**
   * Returns the XPath type of the evaluation result.
   * 
   * @return The query result type.
   */
  @Override
  public short getType()
  {
    return result.getType();
  }
}
