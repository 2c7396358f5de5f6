package com.minetra.xquery.parser;

import com.google.common.collect.Maps;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Removes full-text ftcontains conditions that an all-matches wildcard on the same path makes
 * redundant. In an "and", the wildcard adds nothing next to a more specific query, so the wildcard
 * is dropped. In an "or", the wildcard covers the specific queries, so they are dropped.
 */
public class WildcardOptimizer extends PreOrderWalker<Void, Void>
{
	private static final short MATCHES_ALL_WILDCARD_QUERY = 1;
	private static final short SUB_QUERY = 2;
	private static final short NOT_FTS_CONTAINS = 3;
	private static final short REMOVABLE_MATCHES_ALL_WILDCARD_QUERY = 4;

	public WildcardOptimizer()
	{
		super(null);
	}

	public Void combine(XQueryAST parent, XQueryAST node, Void aResult, Void bResult)
	{
		return null;
	}

	@Override
	public Void visitPathPredicate(PathPredicateAST node, Void data)
	{
		XQueryAST expr = node.getExpr();

		if (expr instanceof AndAST)
		{
			XQueryAST newExpr = handleAnd((AndAST) node.getExpr());
			// Reference comparison: handleAnd returns the same node when nothing changed.
			if (newExpr != expr)
			{
				node.replaceChild(expr, newExpr);
			}
		}
		else if (expr instanceof OrAST)
		{
			XQueryAST newExpr = handleOr((OrAST) node.getExpr());
			if (newExpr != expr)
			{
				node.replaceChild(expr, newExpr);
			}
		}
		else if (expr instanceof FtContainsAST)
		{
			handleFtContains((FtContainsAST) expr);
		}
		// Only the predicate's top-level expression is handled here. Nested or/and children are
		// rewritten from inside getMatchesAllWildcard.
		return super.visitPathPredicate(node, data);
	}

	/**
	 * Takes an and expression and alters it
	 * 
	 * @param node
	 * @return the resulting expr <li>a and ftcontains(...) and b => a and b; if
	 *         the first operand contains an all-matches wildcard <li>if no wildcards are
	 *         available, nothing changes <li>if only wildcards are available, nothing
	 *         changes <li>if there are more wildcards, then every one except the one that will
	 *         encapsulate all others will be removed
	 */
	private XQueryAST handleAnd(AndAST node)
	{
		// This first scan, with startIndex 0, also rewrites nested ftor/ftand selections and
		// nested or/and children before any index is returned.
		short index = getMatchesAllWildcard(node, null, (short) 0);

		// if index == -1 then no wildcards exist which are applicable to this
		// expression
		if (index != -1)
		{
			List<XQueryAST> children = node.getChildren();
			short[] result = new short[children.size()];

			int removableMatchesAllWildcardsFound = 0;
			FtContainsAST subQuery = null;
			HashMap<Variable, Variable> equivalentVars = Maps.newHashMap();
			PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
			while (index != -1)
			{
				FtContainsAST matchesAllWildcard = (FtContainsAST) children.get(index);
				// Mark the wildcard first so the scan below never pairs it with itself.
				result[index] = MATCHES_ALL_WILDCARD_QUERY;

				for (int k = 0; k < children.size(); k++)
				{
					// if an expression has an empty (or: all-matches) wildcard
					// which matches with all paths then remove all
					// matches-everything wildcards with less specific path
					if (result[k] == 0)
					{
						XQueryAST child = children.get(k);
						if (child.getType() == 114)
						{
							FtContainsAST ftContains = (FtContainsAST) child;
							// equivalentVars is shared by every comparison in this call, so
							// variable pairings found earlier carry over.
							if (matchesPath(ftContains, matchesAllWildcard, equivalentVars)
									&& ftContains.getSelection() instanceof FtPrimaryAST)
							{
								subQuery = ftContains;
								result[k] = SUB_QUERY;
								// Each wildcard is counted once, even if more queries match its
								// path.
								if (result[index] != REMOVABLE_MATCHES_ALL_WILDCARD_QUERY)
								{
									// set the old wildcard to removable
									result[index] = REMOVABLE_MATCHES_ALL_WILDCARD_QUERY;
									if (debug != null)
									{
										debug.println(matchesAllWildcard.createInfo() + "removing ftcontains "
												+ getDebugOutput(matchesAllWildcard.getSelection())
												+ " from and expression because of overlapping "
												+ getDebugOutput(ftContains.getSelection()));
									}
									removableMatchesAllWildcardsFound++;
								}
								break;
							}
						}
						else
						{
							// Non-ftcontains children are marked so later wildcard scans skip
							// them.
							result[k] = NOT_FTS_CONTAINS;
						}
					}
				}

				// get the next index for an all-matches wildcard, start at
				// index + 1
				index = getMatchesAllWildcard(node, result, (short) (index + 1));
			}

			if (removableMatchesAllWildcardsFound > 0)
			{
				// all steps are done, now create the new and expression based
				// on the result of the previous steps
				return removeRedundantChildren(node, subQuery, removableMatchesAllWildcardsFound,
						REMOVABLE_MATCHES_ALL_WILDCARD_QUERY, result);
			}

		}
		// if nothing has changed then return the original
		return node;
	}
	
	private String getDebugOutput(FtSelectionAST selection)
	{
		if (selection instanceof FtPrimaryAST)
		{
			if (((FtPrimaryAST) selection).getExpr() instanceof StringLiteralAST)
				return ((StringLiteralAST) ((FtPrimaryAST) selection).getExpr()).text;
			return ((FtPrimaryAST) selection).getExpr().toString();
		}
		return selection.toString();
	}

	/**
	 * 
	 * @param node
	 * @return an expression where all ftcontains expressions with the same path
	 *         in an ftor are removed, except one <br/>
	 *         Change the input, if possible: <li>in case no empty wilcard
	 *         exists, nothing will change <li>in case only wilcards exist, but
	 *         no subqueries, nothing will change <li>in case wilcards and
	 *         subqueries overlap, all subqueries are removed, except for one
	 *         with the same path as the wildcard <li>if all wildcards and all
	 *         subqueries use distinct paths, nothing will change
	 */
	private XQueryAST handleOr(OrAST node)
	{
		short index = getMatchesAllWildcard(node, null, (short) 0);

		// if index == -1 then no wildcards exist which are applicable to this expression
		if (index != -1)
		{
			List<XQueryAST> children = node.getChildren();

			HashMap<Variable, Variable> equivalentVars = Maps.newHashMap();
			short[] result = new short[children.size()];

			int subQueriesFound = 0;
			// After the loop this holds the last wildcard found. removeRedundantChildren returns
			// it when it is the only child left.
			FtContainsAST matchesAllWildcard = null;

			PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
			while (index != -1)
			{
				result[index] = MATCHES_ALL_WILDCARD_QUERY;
				matchesAllWildcard = (FtContainsAST) children.get(index);

				for (int k = 0; k < children.size(); k++)
				{
					if (result[k] == 0)
					{
						XQueryAST child = children.get(k);
						if (child.getType() == 114)
						{
							FtContainsAST ftContains = (FtContainsAST) child;
							if (matchesPath(ftContains, matchesAllWildcard, equivalentVars)
									&& ftContains.getSelection() instanceof FtPrimaryAST)
							{
								if (debug != null)
								{
									debug.println(ftContains.createInfo() + "removing ftcontains "
											+ getDebugOutput(ftContains.getSelection())
											+ " from or expression because of overlapping 'all-matches' wildcard");
								}
								result[k] = SUB_QUERY;
								subQueriesFound++;
							}
						}
						else
						{
							result[k] = NOT_FTS_CONTAINS;
						}
					}
				}
				// get the next index for an all-matches wildcard; start at
				// index + 1
				index = getMatchesAllWildcard(node, result, (short) (index + 1));
			}

			// now change the original expression to the new one
			if (subQueriesFound > 0)
			{
				return removeRedundantChildren(node, matchesAllWildcard, subQueriesFound, SUB_QUERY, result);
			}
		}

		return node;
	}

	private void handleFtContains(FtContainsAST node)
	{
		if (node.getSelection() instanceof FtOrAST)
		{
			FtSelectionAST selection = handleFtOr((FtOrAST) node.getSelection());
			if (selection != node.getSelection())
			{
				node.setSelection(selection);
			}
		}
		else if (node.getSelection() instanceof FtAndAST)
		{
			FtSelectionAST selection = handleFtAnd((FtAndAST) node.getSelection());
			if (selection != node.getSelection())
			{
				node.setSelection(selection);
			}
		}
		// note that a single or such as " . ftor ." is not handled here
	}

	private FtSelectionAST handleFtOr(FtOrAST node)
	{
		// Counts only the wildcards that may be removed. An ftor made only of wildcards gives one
		// less, so nothing changes when it holds a single wildcard.
		int numMatchesAllWildcards = getMatchesAllWildcard(node);

		// if numMatchesAllWildcards = 0 then nothing can or will be changed
		if (numMatchesAllWildcards != 0)
		{
			List<FtSelectionAST> children = node.getChildren();

			// if there is only one ftcontain subpart left then it will be
			// returned on the spot, so it doesn't need its own tree
			// in all other cases we may simply overwrite the children of the
			// old node
			int numMatchesAllWildcardsFound = 0;
			PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
			List<FtSelectionAST> newChildren = new ArrayList<FtSelectionAST>(children.size()
					- numMatchesAllWildcards);
			for (int k = 0; k < children.size(); k++)
			{
				FtSelectionAST child = children.get(k);
				if (child.getType() == 122)
				{
					// The first all-matches wildcard is kept. Every other child of this type is
					// dropped, wildcard or not. Example: [".*", "x"] leaves only ".*", which is
					// returned without its ftor.
					if (isMatchesAllWildCard((FtPrimaryAST) child) && numMatchesAllWildcardsFound == 0)
					{
						// only one wildcard is allowed to stay in place
						numMatchesAllWildcardsFound++;
						newChildren.add(child);
					}
					else
					{
						if (debug != null)
						{
							debug.println(child.createInfo() + "removing ftcontains "
									+ getDebugOutput(child)
									+ " from ftor expression because of overlapping 'all-matches' wildcard");
						}
					}
				}
				else
				{
					newChildren.add(child);
				}
			}

			if (newChildren.size() == 1)
			{
				return newChildren.get(0);
			}
			node.setChildren(newChildren);
		}
		return node;
	}

	private FtSelectionAST handleFtAnd(FtAndAST node)
	{
		// Example: [".*", "x", ".*"] counts 2, so both wildcards go and "x" is returned alone.
		// Three lone wildcards count 2, so the last one stays.
		int numMatchesAllWildcards = getMatchesAllWildcard(node);

		if (numMatchesAllWildcards != 0)
		{
			int numMatchesAllWildcardsFound = 0;

			PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
			List<FtSelectionAST> children = node.getChildren();
			List<FtSelectionAST> newChildren = new ArrayList<FtSelectionAST>(children.size() - numMatchesAllWildcards);

			for (FtSelectionAST selection : children)
			{
				if (selection.getType() == 122 && isMatchesAllWildCard((FtPrimaryAST) selection))
				{
					// if a wildcard is found remove it
					if (numMatchesAllWildcardsFound < numMatchesAllWildcards)
					{
						numMatchesAllWildcardsFound++;
						if (debug != null)
						{
							debug.println(selection.createInfo() + "removing ftcontains " + getDebugOutput(selection)
									+ " from ftand expression because of overlapping ftand clauses");
						}
						continue;
					}
					else
					{
						// keep the remaining wildcard
						newChildren.add(selection);
						continue;
					}
				}
				newChildren.add(selection);
			}

			if (newChildren.size() == 1)
			{
				return newChildren.get(0);
			}
			node.setChildren(newChildren);
		}
		return node;
	}

	private XQueryAST removeRedundantChildren(SequenceAST node, FtContainsAST lastQuery, int numToRemove,
			short typeToRemove, short[] result)
	{
		List<XQueryAST> children = node.getChildren();

		// When exactly one child survives, it must be lastQuery, because that node is returned
		// without checking which child remained.
		int newNumChildren = children.size() - numToRemove;
		if (newNumChildren == 1)
		{
			return lastQuery;
		}

		List<XQueryAST> newChildren = new ArrayList<XQueryAST>(children.size() - numToRemove);
		// iterate from the rear, adding all non-changed children to the new
		// array
		for (int k = result.length - 1; k >= 0; k--)
		{
			if (result[k] != typeToRemove)
			{
				newChildren.add(children.get(k));
			}
		}

		node.setChildren(newChildren);
		return node;
	}

	/**
	 * Returns the index of the first unmarked all-matches wildcard at or after startIndex, or -1.
	 * With startIndex 0 it scans every child so that nested rewrites are applied. Any other start
	 * returns at the first hit. Indexes are shorts, so the child count must fit in a short.
	 */
	private short getMatchesAllWildcard(SequenceAST node, short[] result, short startIndex)
	{
		List<XQueryAST> children = node.getChildren();
		short resultIndex = -1;
		for (short k = startIndex; k < children.size(); k++)
		{
			XQueryAST child = children.get(k);
			if (result == null || result[k] == 0)
			{
				if (child.getType() == 114)
				{
					FtSelectionAST selection = ((FtContainsAST) child).getSelection();
					switch (selection.getType())
					{
						case 122:
							if (isMatchesAllWildCard((FtPrimaryAST) selection))
							{
								// Keeps the first index found while the scan continues.
								resultIndex = (resultIndex == -1 ? k : resultIndex);
								// only return first occurence if startindex != 0
								if (startIndex != 0)
								{
									return resultIndex;
								}
							}
							break;
						case 117:
							// Nested ft selections are rewritten only in the first full scan, not
							// in the follow-up scans from the loops.
							if (startIndex == 0)
							{
								FtSelectionAST newSelection = handleFtOr((FtOrAST) selection);
								if (newSelection != null && newSelection != selection)
								{
									((FtContainsAST) child).setSelection(newSelection);
									if (newSelection.getType() == 122
											&& isMatchesAllWildCard((FtPrimaryAST) newSelection))
									{
										resultIndex = (resultIndex == -1 ? k : resultIndex);
									}
								}
							}
							break;
						case 113:
							if (startIndex == 0)
							{
								FtSelectionAST newSelection = handleFtAnd((FtAndAST) selection);
								if (newSelection != null && newSelection != selection)
								{
									((FtContainsAST) child).setSelection(newSelection);
									if (newSelection.getType() == 122
											&& isMatchesAllWildCard((FtPrimaryAST) newSelection))
									{
										resultIndex = (resultIndex == -1 ? k : resultIndex);
									}
								}
							}
							break;
					}
				}
				else if (child.getType() == 195)
				{
					XQueryAST newChild = handleOr((OrAST) child);
					if (newChild != child)
					{
						node.replaceChild(child, newChild);
					}
				}
				else if (child.getType() == 9)
				{
					XQueryAST newChild = handleAnd((AndAST) child);
					if (newChild != child)
					{
						node.replaceChild(child, newChild);
					}
				}
			}
		}
		// if no wildcard was found, this will return -1
		return resultIndex;
	}

	/**
	 * Returns the number of wildcards with matches-everything in a specific selection.
	 * 
	 * @param node
	 *            a fullText selection with children
	 * @return the number of wildcards that match everything in a subtree. 
	 * 		Or: when a matches-everything is in an FTAND with e.g. 3,  
	 *         then this method will return 2 <br>
	 *         If the method cannot be applied then return 0.
	 */
	private int getMatchesAllWildcard(FtSelectionsAST node)
	{
		// Only children of type 122 are counted. Other selection kinds count neither as wildcards
		// nor as primaries.
		List<FtSelectionAST> children = node.getChildren();
		int numChildren = children.size();

		short numMatchAllWildcards = 0;
		short numPrimary = 0;
		for (short k = 0; k < numChildren; k++)
		{
			FtSelectionAST child = children.get(k);
			if (child.getType() == 122)
			{
				if (isMatchesAllWildCard((FtPrimaryAST) child))
				{
					numMatchAllWildcards++;
				}
				else
				{
					numPrimary++;
				}
			}
		}
		// if only wildcards were found among the primaries, decrement so that one of them is kept
		if (numMatchAllWildcards >= 1 && numPrimary == 0)
		{
			return numMatchAllWildcards - 1;
		}
		return numMatchAllWildcards;
	}

	private boolean isMatchesAllWildCard(FtPrimaryAST ftprimary)
	{
		EnumMap<XqftOptions.GeneralXqftOptions, Object> options = ftprimary.getOptions();
		if (options != null && options.containsKey(XqftOptions.GeneralXqftOptions.WILDCARD)
				&& ftprimary.getExpr() instanceof StringLiteralAST)
		{
			String wildcardText = ((StringLiteralAST) ftprimary.getExpr()).text;
			// Only text made entirely of repeated ".*" counts, such as ".*" or ".*.*". Text such
			// as "a.*" does not.
			return wildcardText.matches("(\\.\\*)+");
		}
		return false;
	}

	private boolean matchesPath(FtContainsAST c1, FtContainsAST c2, Map<Variable, Variable> equivalentVars)
	{
		return c1.getExpr().matches(c2.getExpr(), equivalentVars);
	}
}
