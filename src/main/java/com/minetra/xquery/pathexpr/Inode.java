/*
 * Base for the nodes of an index plan, each tied to one path step whose node test it stores as a
 * subtype set from the parent PnodePath: document node, named element checked through a
 * QNameMatcher, or any node. stepMatches applies that test to a value, and the context-position
 * methods count matching preceding siblings to find a node's position among nodes that pass the
 * same test. Subclasses supply printing, the XML form of the plan and the set of conjunction
 * conditions, and toString renders through printIndexPlan.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xquery.ExpressionTreeVisitable;
import com.minetra.xquery.QNameMatcher;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Inode implements ExpressionTreeVisitable
{
  static final short DOCUMENT=0, ELEMENT=1, ANYNODE=2;
  /**
   * Starts at its default of zero, which is DOCUMENT, until setSubtypeFromParent assigns it; a
   * parent that is neither a root, child nor descendant step leaves it unchanged.
   */
  short subtype;
  private QNameMatcher qNameMatcher;

  QNameMatcher getMatcher()
  {
    return qNameMatcher;
  }

  void setSubtypeFromParent(PnodePath parent)
  {
    if( parent.isRootNode() )
    {
      subtype=DOCUMENT;
    }
    else if( parent.isChildNode() || parent.isDESCorDOSNode() )
    {
      // parent subtype 0: single named node, 1: any node
      switch( parent.getSubtype() )
      {
      case 0:
        subtype=ELEMENT;
        // Only the ELEMENT case creates a matcher, and stepMatches reads the matcher only for that
        // subtype.
        qNameMatcher=new QNameMatcher(parent.getQName());
        break;
      case 1:
        subtype=ANYNODE;
        break;
      default:
        throw new MinetraXQueryInternalException("Unexpected parent subtype: "+parent.getSubtype());
      }
    }
  }

  final boolean stepMatches(XQueryValueIf xne)
  {
    switch( subtype )
    {
    case DOCUMENT:
      // 9: document node
      return xne.getNodeType()==9;
    case ELEMENT:
      // 1: element node
      return xne.getNodeType()==1 && qNameMatcher.matchElement(xne.asNode());
    case ANYNODE:
      return xne.isNode();
    }
    throw new MinetraXQueryInternalException("Unexpected Inode step subtype "+subtype);
  }

  final boolean matchContextPosition(final XQueryValueIf xne, int position, final PredicateExpr.PredicateType predicateType)
  {
    // The node itself counts as position 1 and each preceding sibling that passes the same step
    // test adds one; the walk stops as soon as the count passes the wanted position. With position
    // 2 and three matching earlier siblings, the count reaches 3 at the second sibling and the
    // method returns false without walking further.
    int n=1;
    XQueryValueIf cursor=xne;
    while( (cursor=cursor.getXQueryPreviousSibling())!=null )
    {
      if( stepMatches(cursor) )
      {
        n++;
      }
      if( n>position )
      {
        return false;
      }
    }
    // A NORMAL predicate needs the exact position; any other predicate type accepts every position
    // up to the given one, so position 3 accepts nodes at positions 1, 2 and 3.
    if( predicateType==PredicateExpr.PredicateType.NORMAL )
    {
      return n==position;
    }
    else
    {
      return n<=position;
    }
  }

  final int getContextPosition(XQueryValueIf xne)
  {
    // Same count as matchContextPosition but without an upper bound, so it always walks all
    // preceding siblings.
    int n=1;
    while( (xne=xne.getXQueryPreviousSibling())!=null )
    {
      if( stepMatches(xne) )
      {
        n++;
      }
    }
    return n;
  }

  public abstract void printIndexPlan(PrintWriter printer);

  public static String getSubtypeAsString(final PnodePath pstep)
  {
    // Stays -1 when pstep is none of the handled step kinds, in which case the method returns
    // null.
    short subtype=-1;
    if( pstep.isRootNode() )
    {
      subtype=DOCUMENT;
    }
    else if( pstep.isChildNode() || pstep.isDESCorDOSNode() )
    {
      switch( pstep.getSubtype() )
      {
      case 0:
        subtype=ELEMENT;
        break;
      case 1:
        subtype=ANYNODE;
        break;
      default:
        throw new MinetraXQueryInternalException("Unexpected path subtype: "+pstep.getSubtype());
      }
    }
    switch( subtype )
    {
    case DOCUMENT:
      return "document()";
    case ELEMENT:
      return pstep.getQName().toString();
    case ANYNODE:
      return "node()";
    }
    return null;
  }

  abstract Set<Pnode> getConjunctionConditions();

  void printCondition(PrintWriter printer)
  {
    printer.print('[');
    printIndexPlan(printer);
    printer.print(']');
  }

  public String toString()      
  {
    final StringWriter sw=new StringWriter();
    final PrintWriter pw=new PrintWriter(sw);
    printIndexPlan(pw);
    pw.flush();
    return sw.toString();
  }
  
  abstract void addIndexPlan(Document doc, Element parent);
}
