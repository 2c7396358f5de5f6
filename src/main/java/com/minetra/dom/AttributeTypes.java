/*
 * Integer codes for declared XML attribute types: CDATA through NOTATION run from 0 to 8, and
 * UNKNOWN stands apart at 15.
 */
package com.minetra.dom;

public interface AttributeTypes {

  public static final int CDATA = 0;
  public static final int ID = 1;
  public static final int IDREF = 2;
  public static final int IDREFS = 3;
  public static final int NMTOKEN = 4;
  public static final int NMTOKENS = 5;
  public static final int ENTITY = 6;
  public static final int ENTITIES = 7;
  public static final int NOTATION = 8;
  public static final int UNKNOWN = 15;

}
