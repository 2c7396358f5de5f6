/*
 * Base for index-plan conditions that produce filters. createFilter returns either the subclass's
 * plain filter or, when the result is profiled, a wrapper that times filter creation and each
 * match call in a PerformanceStatistic kept for this condition. A filter returns -1.0 for a
 * rejected value and a score otherwise. isReadable decides whether a node may be read by first
 * checking that its storage segment is not marked unusable for the session, then the user id, then
 * the authority of its library child.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Session;
import com.minetra.xquery.profiling.PerformanceStatistic;
import com.minetra.xquery.types.XQueryValueIf;

public abstract class InodeCondition extends Inode
{
  abstract InodeCondition removeUselessConditions(boolean previousMustBeElement);
  
  final InodeFilter createFilter(final PathExprResultWithIndex result)
  {
    if( result.isProfiled() )
    {
      return new ProfiledInodeFilter(result);
    }
    else 
    {
      return createInodeFilter(result);
    }
  }
  
  abstract InodeFilter createInodeFilter(final PathExprResultWithIndex result);
  
  public abstract class InodeFilter
  {
    abstract double conditionsMatch(XQueryValueIf xne, Inode step);
  }
  
  public class ProfiledInodeFilter extends InodeFilter
  {
	  private final PerformanceStatistic statistic;
	  
	  private final InodeFilter inner;
	  
    public ProfiledInodeFilter(final PathExprResultWithIndex result)
    {
		  // The statistic is fetched or created for the enclosing condition, so all profiled
		  // filters of that condition feed the same statistic.
		  statistic = result.getContext().getStaticContext().getOrCreatePerformanceStatistic(InodeCondition.this);
	
		PerformanceStatistic.State state;
		
		state = statistic.startResultCreate();  
	    inner = InodeCondition.this.createInodeFilter(result);
		statistic.endResultCreate(state);
    }
    
	@Override
    double conditionsMatch(XQueryValueIf xne, Inode step)
	{
		PerformanceStatistic.State state = statistic.startResultNext();
		double result = inner.conditionsMatch(xne, step);
		// The call counts as a hit only when the inner filter did not reject the value.
		statistic.endResultNext(state, result != -1.0);
		return result;
    }
  }

  static boolean isReadable( final XQueryValueIf xne )
  {
    final DomNode node = xne.asNode();
    // The segment check runs before the user-id shortcut, so even user id 0 cannot read a node in
    // an unusable segment.
    if( segmentUnusable(node) )
    {
      return false;
    }
    final Session session = node.getSession();
    // user id 0 may read everything
    if( session.getCurrentUserId()==0 )
    {
      return true;
    }
    final DomBasicLibraryChild lc;
    // 203: library child node
    if( node.getNodeType()==203 )
    {
      lc=(DomBasicLibraryChild)xne;
    }
    else
    {
      lc=node.getOwnerDomDocument();
    }
    return lc.getAuthority().isReadable();
  }

  private static boolean segmentUnusable(final DomNode node)
  {
    final Session session = node.getSession();
    final long pageid = node.getPageid();
    // The segment is found from the file number derived from the node's page id and looked up by
    // that number in the session's unusable-segment set.
    final int file = LocalServer.getFileNumber(pageid);
    return session.getUnusableSegments().get(file);
  }

}
