/*
 * Rewrites full-text predicates so that redundant 'match-all' wildcard terms are dropped or
 * hoisted; these are string literals made only of repeated .* with the wildcard option set. As a
 * visitor it acts only on predicate steps, whose expression may be an and-list, an or-list or a
 * single ftcontains. Inside ftand and ftor selections it removes surplus wildcards, or the plain
 * terms beside a wildcard. Across sibling ftcontains clauses it compares the searched expressions
 * with isEquivalent and removes clauses that overlap. Nested and/or lists are handled recursively,
 * and each removal is reported on the query-plan debug writer when one is configured.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Maps;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FtContainsOptimizer extends ExprTreeVisitor<Void, Void>
{
    public FtContainsOptimizer()
    {
        super(null);
    }

    @SuppressWarnings("unused")
    @Override
    public Void combine(AstNode parent, AstNode node, Void first, Void second)
    {
        // do nothing
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Void visit(PredicateStep node, Void data)
    {
        // The predicate's expression decides the rewrite: an and-list, an or-list, or a single
        // ftcontains whose selection may be an ftor or an ftand. Other expressions are not
        // rewritten, only traversed.
        AstNode expr = node.getExpr();
        if (expr instanceof SequenceExpr3)
        {
            AstNode newExpr = optimizeAnd((SequenceExpr3)node.getExpr());
            if (newExpr != expr)
            {
                node.replaceChild(expr, newExpr);
            }
        }
        else if (expr instanceof SequenceExpr)
        {
            AstNode newExpr = optimizeOr((SequenceExpr)node.getExpr());
            if (newExpr != expr)
            {
                node.replaceChild(expr, newExpr);
            }
        }
        else if (expr instanceof SelectionExpr)
        {
            optimizeSelection((SelectionExpr)expr);
        }
        // Traversal goes on into the children after the local rewrite, so nested predicates are
        // handled as well.
        return super.visit(node, data);
    }

    private AstNode optimizeAnd(SequenceExpr3 node)
    {
        // Finds the first child ftcontains that is, or collapses to, a match-all wildcard, and
        // lets removeOverlappingFromAnd drop it if another clause covers the same context. It then
        // searches again after that position until the search returns -1. Only the first scan
        // (start 0) also simplifies nested ftand and ftor selections.
        int index = optimizeChildren(node, 0);
        while (index != -1)
        {
            removeOverlappingFromAnd(node, index);
            index = optimizeChildren(node, ++index);
        }
        // The same node is returned; all changes are made to its child list in place.
        return node;
    }

    private void removeOverlappingFromAnd(SequenceExpr3 node, int index)
    {
        List<AstNode> children = node.getChildren();
        HashMap<Variable, Variable> equivalentVars = Maps.newHashMap();
        PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
        // The cast holds because optimizeChildren reports only positions of ftcontains children.
        SelectionExpr matchesAllWildcard = (SelectionExpr)children.get(index);
        // search all other ftcontains expressions whether they overlap with matchAllWildcard
        for (int k = children.size() - 1; k >= 0; --k)
        {
            // Scans the other ftcontains children from the end. The first one that searches an
            // equivalent expression with a single-term selection (ExpressionSelection) causes the
            // wildcard clause to be removed. For example, with children [C1 on $a with term 'x',
            // C2 on $a with '.*'], C2 is removed and C1 stays.
            if (k != index)
            {
                AstNode child = children.get(k);
                if (child.getType() == XQueryParser.FTCONTAINS)
                {
                    SelectionExpr ftContains = (SelectionExpr)child;
                    if (overlaps(ftContains, matchesAllWildcard, equivalentVars))
                    {
                        if (ftContains.getSelection() instanceof ExpressionSelection)
                        {
                            if (debug != null)
                            {
                                debug.println(matchesAllWildcard.exprInfo() + "removing ftcontains "
                                        + describeSelection(matchesAllWildcard.getSelection())
                                        + " from and expression because of overlapping "
                                        + describeSelection(ftContains.getSelection()));
                            }
                            node.removeChild(matchesAllWildcard);
                            // Once the wildcard clause is gone there is nothing left to compare,
                            // so the scan stops at the first overlap.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Used only for debug text. A string-literal term shows its raw text, other terms show their
     * expression's toString, and composite selections show their own toString.
     */
    private String describeSelection(BaseSelection selection)
    {
        if (selection instanceof ExpressionSelection)
        {
            if (((ExpressionSelection)selection).getExpr() instanceof StringLiteralExpr)
            {
                return ((StringLiteralExpr)((ExpressionSelection)selection).getExpr()).text;
            }
            return ((ExpressionSelection)selection).getExpr().toString();
        }
        return selection.toString();
    }

    private AstNode optimizeOr(SequenceExpr node)
    {
        // Uses the same search loop as optimizeAnd, but here the wildcard clause is kept and the
        // overlapping clauses are removed.
        int index = optimizeChildren(node, 0);
        while (index != -1)
        {
            removeOverlappingFromOr(node, index);
            index = optimizeChildren(node, ++index);
        }
        return node;
    }

    private void removeOverlappingFromOr(SequenceExpr node, int index)
    {
        List<AstNode> children = node.getChildren();
        // One map is shared by every isEquivalent comparison made in this call.
        HashMap<Variable, Variable> equivalentVars = Maps.newHashMap();
        SelectionExpr matchesAllWildcard = (SelectionExpr)children.get(index);
        PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
        // search all other ftcontains expressions whether they overlap with matchAllWildcard
        for (int k = children.size() - 1; k >= 0; --k)
        {
            // Iterating downward means removing child k leaves the positions of the children still
            // to be visited unchanged. Unlike the and-case, the loop does not stop at the first
            // hit, so every overlapping clause is removed.
            if (k != index)
            {
                AstNode child = children.get(k);
                if (child.getType() == XQueryParser.FTCONTAINS)
                {
                    SelectionExpr ftContains = (SelectionExpr)child;
                    if (overlaps(ftContains, matchesAllWildcard, equivalentVars))
                    {
                        // Only clauses with a single-term selection are removed; clauses on the
                        // same context with ftand or ftor selections stay.
                        if (ftContains.getSelection() instanceof ExpressionSelection)
                        {
                            if (debug != null)
                            {
                                debug.println(ftContains.exprInfo() + "removing ftcontains "
                                        + describeSelection(ftContains.getSelection())
                                        + " from or expression because of overlapping 'all-matches' wildcard");
                            }
                            node.removeChild(child);
                        }
                    }
                }
            }
        }
    }

    private void optimizeSelection(SelectionExpr node)
    {
        // A SequenceSelection is handled as an ftor and a ChildListExpr as an ftand, matching the
        // casts used for FTOR and FTAND in optimizeChildren.
        if (node.getSelection() instanceof SequenceSelection)
        {
            BaseSelection selection = optimizeFtOr((SequenceSelection)node.getSelection());
            // A different object comes back only when the selection collapsed to its single
            // remaining child, which then replaces the composite.
            if (selection != node.getSelection())
            {
                node.setSelection(selection);
            }
        }
        else if (node.getSelection() instanceof ChildListExpr)
        {
            BaseSelection selection = optimizeFtAnd((ChildListExpr)node.getSelection());
            if (selection != node.getSelection())
            {
                node.setSelection(selection);
            }
        }
    }

    private BaseSelection optimizeFtOr(SequenceSelection node)
    {
        // if there is one or more 'match-all' wildcards in the sequence, it has to be one and it should be hoisted
        int numMatchesAllWildcards = countMatchAllWildcards(node);
        // Zero means there is nothing to remove: either there is no wildcard, or there is exactly
        // one wildcard with no plain terms beside it.
        if (numMatchesAllWildcards != 0)
        {
            List<BaseSelection> children = node.getChildren();
            int numMatchesAllWildcardsFound = 0;
            PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
            // The size is only an initial capacity hint for the list.
            List<BaseSelection> newChildren = new ArrayList<BaseSelection>(children.size() - numMatchesAllWildcards);
            for (int k = 0; k < children.size(); ++k)
            {
                BaseSelection child = children.get(k);
                // FT_WORDS is the ftprimary node
                if (child.getType() == XQueryParser.FT_WORDS)
                {
                    // Keeps only the first match-all wildcard and drops plain terms and later
                    // wildcards; children that are not FT_WORDS primaries are always kept. For
                    // example, ftor('foo', '.*', '.*') keeps the first '.*', and since one child
                    // is left, that child is returned in place of the ftor.
                    if (!isMatchAllWildcard((ExpressionSelection)child) || numMatchesAllWildcardsFound > 0)
                    {
                        if (debug != null)
                        {
                            debug.println(child.exprInfo() + "removing ftcontains " + describeSelection(child)
                                    + " from ftor expression because of overlapping 'all-matches' wildcard");
                        }
                    }
                    else
                    {
                        ++numMatchesAllWildcardsFound;
                        newChildren.add(child);
                    }
                }
                else
                {
                    newChildren.add(child);
                }
            }
            // A single survivor is returned so the caller can replace the whole composite with it.
            if (newChildren.size() == 1)
            {
                return newChildren.get(0);
            }
            node.setChildren(newChildren);
        }
        return node;
    }

    private BaseSelection optimizeFtAnd(ChildListExpr node)
    {
        // if there is one or more 'match-all' wildcards in the sequence, it has to be one and it should be hoisted
        int numMatchesAllWildcards = countMatchAllWildcards(node);
        // Here the count is how many wildcards to remove, and they are removed in order. All of
        // them go when plain terms exist; all but the last go when the ftand holds only wildcards.
        if (numMatchesAllWildcards != 0)
        {
            int numMatchesAllWildcardsFound = 0;
            PrintWriter debug = node.getSettings().getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
            List<BaseSelection> children = node.getChildren();
            List<BaseSelection> newChildren = new ArrayList<BaseSelection>(children.size() - numMatchesAllWildcards);
            for (BaseSelection selection : children)
            {
                // Example: ftand('foo', '.*') counts one wildcard beside one plain term, so it
                // removes the wildcard and returns 'foo' alone. ftand('.*', '.*', '.*') counts
                // two, removes the first two and returns the third.
                if (selection.getType() == XQueryParser.FT_WORDS && isMatchAllWildcard((ExpressionSelection)selection))
                {
                    if (numMatchesAllWildcardsFound < numMatchesAllWildcards)
                    {
                        ++numMatchesAllWildcardsFound;
                        if (debug != null)
                        {
                            debug.println(selection.exprInfo() + "removing ftcontains " + describeSelection(selection)
                                    + " from ftand expression because of overlapping ftand clauses");
                        }
                    }
                    else
                    {
                        newChildren.add(selection);
                    }
                }
                else
                {
                    newChildren.add(selection);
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

    @SuppressWarnings("unchecked")
    private int optimizeChildren(SequenceExpr2 node, int startIndex)
    {
        // Returns the index of the first ftcontains child at or after startIndex whose selection
        // is a match-all wildcard, or -1 if there is none. On the first pass (startIndex 0) the
        // whole list is scanned, and nested ftand and ftor selections are simplified on the way.
        // On later passes the first wildcard found is returned at once.
        List<AstNode> children = node.getChildren();
        int resultIndex = -1;
        for (int k = startIndex; k < children.size(); ++k)
        {
            AstNode child = children.get(k);
            if (child.getType() == XQueryParser.FTCONTAINS)
            {
                BaseSelection selection = ((SelectionExpr)child).getSelection();
                switch (selection.getType())
                {
                case XQueryParser.FTAND: // ftand
                    if (startIndex == 0)
                    {
                        BaseSelection newSelection = optimizeFtAnd((ChildListExpr)selection);
                        // A selection that collapsed to a bare match-all wildcard makes this
                        // clause a candidate, just like a wildcard written directly. resultIndex
                        // keeps the earliest such position.
                        if (newSelection != null && newSelection != selection)
                        {
                            ((SelectionExpr)child).setSelection(newSelection);
                            if (newSelection.getType() == XQueryParser.FT_WORDS && isMatchAllWildcard((ExpressionSelection)newSelection))
                            {
                                resultIndex = (resultIndex == -1) ? k : resultIndex;
                            }
                        }
                    }
                    break;
                case XQueryParser.FTOR: // ftor
                    if (startIndex == 0)
                    {
                        BaseSelection newSelection = optimizeFtOr((SequenceSelection)selection);
                        if (newSelection != null && newSelection != selection)
                        {
                            ((SelectionExpr)child).setSelection(newSelection);
                            if (newSelection.getType() == XQueryParser.FT_WORDS && isMatchAllWildcard((ExpressionSelection)newSelection))
                            {
                                resultIndex = (resultIndex == -1) ? k : resultIndex;
                            }
                        }
                    }
                    break;
                case XQueryParser.FT_WORDS: // ftprimary
                    if (isMatchAllWildcard((ExpressionSelection)selection))
                    {
                        resultIndex = (resultIndex == -1) ? k : resultIndex;
                        if (startIndex != 0)
                        {
                            return resultIndex;
                        }
                    }
                    break;
                default:
                    // not interested in nested selections
                }
            }
            else if (child.getType() == XQueryParser.OR)
            {
                // Nested or-lists and and-lists among the children are simplified recursively with
                // the same rules.
                AstNode newChild = optimizeOr((SequenceExpr)child);
                if (newChild != child)
                {
                    node.replaceChild(child, newChild);
                }
            }
            else if (child.getType() == XQueryParser.AND)
            {
                AstNode newChild = optimizeAnd((SequenceExpr3)child);
                if (newChild != child)
                {
                    node.replaceChild(child, newChild);
                }
            }
        }
        return resultIndex;
    }

    private int countMatchAllWildcards(CompositeSelection node)
    {
        // Returns how many wildcards the callers should remove. Example: ['.*', '.*', 'foo'] has
        // two wildcards and one plain term, so the result is 2. ['.*', '.*'] has two wildcards and
        // no plain term, so the result is 1, which leaves one wildcard behind.
        List<BaseSelection> children = node.getChildren();
        int numChildren = children.size();
        short numMatchAllWildcards = 0;
        short numPrimary = 0;
        for (short k = 0; k < numChildren; ++k)
        {
            BaseSelection child = children.get(k);
            if (child.getType() == XQueryParser.FT_WORDS)
            {
                if (isMatchAllWildcard((ExpressionSelection)child))
                {
                    ++numMatchAllWildcards;
                }
                else
                {
                    ++numPrimary;
                }
            }
        }
        // check whether there are multiple 'match all' wildcards
        if (numMatchAllWildcards >= 1 && numPrimary == 0)
        {
            // remove one for cleanup
            return numMatchAllWildcards - 1;
        }
        return numMatchAllWildcards;
    }

    private boolean isMatchAllWildcard(ExpressionSelection ftprimary)
    {
        EnumMap<XqftOptions.GeneralXqftOptions, Object> options = ftprimary.getOptions();
        // A term counts only if its options include WILDCARD and its expression is a string
        // literal made of one or more '.*' pairs, such as '.*' or '.*.*'. '.*x' or a non-literal
        // expression does not count.
        if (!(options == null || !options.containsKey(XqftOptions.GeneralXqftOptions.WILDCARD)))
        {
            if (ftprimary.getExpr() instanceof StringLiteralExpr)
            {
                String str = ((StringLiteralExpr)ftprimary.getExpr()).text;
                return str.matches("(\\.\\*)+");
            }
        }
        return false;
    }

    private boolean overlaps(SelectionExpr c1, SelectionExpr c2, Map<Variable, Variable> equivalentVars)
    {
        // Two ftcontains clauses overlap when the expressions they search are equivalent; their
        // selections are not compared here.
        return c1.getChild().isEquivalent(c2.getChild(), equivalentVars);
    }
}
