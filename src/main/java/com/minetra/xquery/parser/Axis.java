/*
 * Defines the twelve XQuery navigation axes, turns parser token type codes into axis values, and
 * sorts each axis by whether it moves down the tree.
 */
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
    // Each case returns the constant of the same name, so a new axis needs both a constant and a
    // case here.
    case XQueryParser.DESCENDANT: 
      return DESCENDANT;
    case XQueryParser.CHILD: 
      return CHILD;
    case XQueryParser.ATTRIBUTE: 
      return ATTRIBUTE;
    case XQueryParser.SELF: 
      return SELF;
    case XQueryParser.DESCENDANT_OR_SELF: 
      return DESCENDANT_OR_SELF;
    case XQueryParser.FOLLOWING_SIBLING: 
      return FOLLOWING_SIBLING;
    case XQueryParser.FOLLOWING: 
      return FOLLOWING;
    case XQueryParser.PARENT: 
      return PARENT;
    case XQueryParser.ANCESTOR: 
      return ANCESTOR;
    case XQueryParser.PRECEDING_SIBLING: 
      return PRECEDING_SIBLING;
    case XQueryParser.PRECEDING: 
      return PRECEDING;
    case XQueryParser.ANCESTOR_OR_SELF: 
      return ANCESTOR_OR_SELF;
    }
    // Reached by any code without a matching case, including codes for tokens that are not axes.
    throw new MinetraXQueryInternalException("Unexpected axis type " + type);
  }

  /**
   * Only child, descendant and descendant-or-self count as downward. Self and attribute do not.
   */
  boolean isDownward()
  {
    // PARENT, ANCESTOR, PRECEDING and the sibling axes all yield false.
    return (this == CHILD) || (this == DESCENDANT) || (this == DESCENDANT_OR_SELF);
  }
}
