package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;

enum Axis
{
  CHILD,  DESCENDANT,  ATTRIBUTE, 
  SELF,  DESCENDANT_OR_SELF,  FOLLOWING_SIBLING, 
  FOLLOWING,  PARENT,  ANCESTOR, 
  PRECEDING_SIBLING,  PRECEDING,  ANCESTOR_OR_SELF;

  /**
   * Maps a parser type code to its axis. Any code not listed throws MinetraXQueryInternalException.
   */
  static Axis fromTypeCode(int type) { switch (type)
    {
    case 64: 
      return DESCENDANT;
    case 35: 
      return CHILD;
    case 20: 
      return ATTRIBUTE;
    case 238: 
      return SELF;
    case 65: 
      return DESCENDANT_OR_SELF;
    case 110: 
      return FOLLOWING_SIBLING;
    case 109: 
      return FOLLOWING;
    case 204: 
      return PARENT;
    case 7: 
      return ANCESTOR;
    case 210: 
      return PRECEDING_SIBLING;
    case 209: 
      return PRECEDING;
    case 8: 
      return ANCESTOR_OR_SELF;
    }
    throw new MinetraXQueryInternalException("Unexpected axis type " + type);
  }

  /**
   * Only child, descendant and descendant-or-self count as downward. Self and attribute do not.
   */
  boolean isDownward()
  {
    return (this == CHILD) || (this == DESCENDANT) || (this == DESCENDANT_OR_SELF);
  }
}
