/*
 * Wraps a short data-type code as an ASDataType; equals matches any ASDataType reporting the same
 * code, and hashCode returns that code.
 */
package com.minetra.dom.storage;

import org.w3c.dom.as.ASDataType;

public class DataType2 implements ASDataType
{
  private short dataType;

  public DataType2(short type)
  {
    dataType = type;
  }

  public short getDataType()
  {
    return dataType;
  }

  public boolean equals(Object obj)
  {
    if(obj instanceof ASDataType)
      return getDataType() == ((ASDataType)obj).getDataType();
    else
      return false;
  }

  public int hashCode()
  {
    return dataType;
  }
} // DataType2
