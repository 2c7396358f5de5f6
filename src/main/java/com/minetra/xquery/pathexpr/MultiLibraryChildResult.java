/*
 * Walks the children of a library, ordered or not as requested, or a given list of roots when
 * there is no parent, stopping on each DomBasicLibraryChild that is not a non-searchable library.
 * The constructor positions on the first such child before calling initializeSubResult, so
 * subclasses build their sub-results from getCurrent and next.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

abstract class MultiLibraryChildResult extends BasicMultiLibraryChildResult
{
	private DomBasicLibraryChild current;
	private Iterator<? extends XQueryValueIf> siblings;

	public MultiLibraryChildResult (PathExpr pathExpr, XQueryContext context, DomLibrary parent, List<? extends XQueryValueIf> libraryRoots, Predicate[] preds,
			boolean ordered, OrderInstruction oi, PrintWriter queryPlanDebug)
	{
		super (pathExpr, context, preds, ordered, oi, queryPlanDebug);
		if (parent != null)
			siblings = ordered ? parent.getChildren () : parent.getChildrenUnordered ();
		else
			siblings = libraryRoots.iterator ();
		next ();
		// Runs before any subclass constructor body, so subclass fields set here must not carry
		// their own initializers.
		initializeSubResult();
	}

	protected DomBasicLibraryChild next ()
	{
		current = null;
		while (siblings.hasNext ())
		{
			XQueryValueIf value = siblings.next ();
			if (!(value instanceof DomBasicLibraryChild))
				continue;
			current = (DomBasicLibraryChild) value;
			// 201: library node type
			if (current.getNodeType () == 201)
			{
				DomLibrary domLibrary = (DomLibrary)current;
				if (domLibrary.getNonSearchable())
				{
					current = null;
					continue;
				}
			}
			break;
		}
		return current;
	}

	protected DomBasicLibraryChild getCurrent ()
	{
		return current;
	}

	
}
