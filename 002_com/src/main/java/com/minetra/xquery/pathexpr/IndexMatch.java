/*
 * Represents one link in a chain of index matches: each instance records the index it came from, a
 * root and spec path element, the previous match, and flags that say how exactly and how
 * specifically the match fits. Subclasses supply the actual lookup through getIndexKeyList and
 * report whether they are implicit. Two package-private constructors feed one private constructor.
 * The index-based one takes its statistics from the index's unpopulated statistics and marks the
 * match initial. The derived one reuses the index and the statistics object of a source match and
 * marks the match not initial. toString and getXMLElement render the same fields for debug output.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexStatistics;
import com.minetra.dom.DomDocument;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;

import java.util.List;

import org.w3c.dom.Element;

/**
 * An IndexMatch corresponds to a path which is the result of one or more steps in an implicit or explicit index.
 * An index match has a priority degree which determines its matching strength or specificity.
 */
public abstract class IndexMatch
{
    private final MinetraIndex index;
    private final MinetraIndexStatistics indexStatistics;

    /**
     * root and spec may be null, so toString checks both, while getXMLElement only checks spec.
     */
    private final PISpec root;
    private final PISpec spec;
    /**
     * Link to the earlier match in the chain; toString follows it recursively, so printing one
     * match prints every predecessor after it.
     */
    private final IndexMatch prev;

    private final boolean nameMatchesExactly;
    private final boolean matchesCompletePath;

    /*
     * An index match can be just a step on the path to a child node that matches
     * or it may stand for a descendant that matches.
     */
    private final boolean slashSlashStep;

    /*
     * Higher priority index match types mean a more specified match.
     */
    private final int priority;

    /*
     * Whether this match was created directly from an index rather than derived from another match.
     */
    private final boolean initial;

    /**
     * Used for matches built directly from an index, so the new match starts with the index's
     * unpopulated statistics and initial set to true.
     */
    IndexMatch(final MinetraIndex index,
               final PISpec root,
               final PISpec spec,
               final IndexMatch prev,
               final boolean nameMatchesExactly,
               final boolean matchesCompletePath,
               final boolean slashSlashStep,
               final int priority)
    {
        // Statistics come from getUnpopulatedIndexStatistics at construction time, not from any
        // other match.
        this(index, index.getUnpopulatedIndexStatistics(), root, spec, prev, nameMatchesExactly, matchesCompletePath, slashSlashStep, priority, true);
    }

    /**
     * Used for matches derived from an existing one; the new match shares its index and the same
     * statistics object.
     */
    IndexMatch(final IndexMatch sourceIndexMatch,
               final PISpec root,
               final PISpec spec,
               final IndexMatch prev,
               final boolean nameMatchesExactly,
               final boolean matchesCompletePath,
               final boolean slashSlashStep,
               final int priority)
    {
        // initial is false here, which is how toString and getXMLElement tell derived matches from
        // ones created straight from an index.
        this(sourceIndexMatch.getIndex(), sourceIndexMatch.getIndexStatistics(), root, spec, prev, nameMatchesExactly, matchesCompletePath, slashSlashStep, priority,
             false);
    }

    private IndexMatch(final MinetraIndex index,
                       final MinetraIndexStatistics indexStatistics,
                       final PISpec root,
                       final PISpec spec,
                       final IndexMatch prev,
                       final boolean nameMatchesExactly,
                       final boolean matchesCompletePath,
                       final boolean slashSlashStep,
                       final int priority,
                       final boolean initial)
    {
        this.index = index;
        this.indexStatistics = indexStatistics;
        this.root = root;
        this.spec = spec;
        this.prev = prev;
        this.nameMatchesExactly = nameMatchesExactly;
        this.matchesCompletePath = matchesCompletePath;
        this.slashSlashStep = slashSlashStep;
        this.priority = priority;
        this.initial = initial;
    }

    public MinetraIndex getIndex()
    {
        return index;
    }

    public MinetraIndexStatistics getIndexStatistics()
    {
        return indexStatistics;
    }

    /**
     * Builds the key list for a lookup from the given predicates and conditions; the implicit
     * subclass returns null when the index cannot serve the conditions or the ordering.
     */
    abstract IndexKeyList getIndexKeyList(XQueryContext context,
                                          Predicate[] preds,
                                          List<Pnode> conds,
                                          PnodePath parent,
                                          QueryPlanDebug queryPlanDebug,
                                          boolean orPlan,
                                          InodePair pathPlan,
                                          MatchingValueIndexConditionDebug mvicDebug);

    PISpec getRoot()
    {
        return root;
    }

    PISpec getSpec()
    {
        return spec;
    }

    public IndexMatch getPrev()
    {
        return prev;
    }

    boolean nameMatchesExactly()
    {
        return nameMatchesExactly;
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean matchesCompletePath()
    {
        return matchesCompletePath;
    }

    boolean isSlashSlashStep()
    {
        return slashSlashStep;
    }

    public abstract boolean isImplicit();

    /**
     * The result depends only on spec: it is false when spec is null or is a self-axis, attribute
     * or metadata step, and true otherwise.
     */
    boolean canSpecMatchPnodePath(final PnodePath pathStep)
    {
        return spec != null && !spec.isSelfAxis() && !spec.isAttribute() && !spec.isMetadata();
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // The index is written twice, once by its name and once by its own toString.
        sb.append("index: ").append(index.getName()).append(" - ").append(index.toString()).append("\n");
        sb.append("implicit: ").append(isImplicit()).append("\n");
        sb.append("nameMatchesExactly: ").append(nameMatchesExactly).append("\n");
        sb.append("matchesCompletePath: ").append(matchesCompletePath).append("\n");
        sb.append("slashSlashStep: ").append(slashSlashStep).append("\n");
        sb.append("priority: ").append(priority).append("\n");
        sb.append("initial: ").append(initial).append("\n");
        if (root != null)
        {
            sb.append("root: ").append(root.toString()).append("\n");
        }
        if (spec != null)
        {
            sb.append("spec: ").append(spec.toString()).append("\n");
        }
        // Recursion continues until a match with no prev, so a chain of n matches prints n blocks,
        // each listed after its successor.
        if (prev != null)
        {
            sb.append("prev: ").append("\n");
            sb.append(prev.toString());
        }
        return sb.toString();
    }

    /**
     * Unlike toString, this requires a non-null root, because root.toString() is called without a
     * check; prev is not written.
     */
    public Element getXMLElement(final DomDocument document, final String elementName)
    {
        final Element matchElement = document.createElement(elementName);

        matchElement.setAttribute("namematchesexactly", Boolean.toString(nameMatchesExactly));
        matchElement.setAttribute("matchescompletepath", Boolean.toString(matchesCompletePath));
        matchElement.setAttribute("initial", Boolean.toString(initial));
        matchElement.setAttribute("slashslashstep", Boolean.toString(slashSlashStep));
        matchElement.setAttribute("priority", Integer.toString(priority));
        matchElement.setAttribute("indexname", index.getName());

        final Element rootElement = document.createElement("root");
        matchElement.appendChild(rootElement);
        rootElement.setTextContent(root.toString());

        // The spec child element is omitted when spec is null, so readers of this XML must not
        // expect it.
        if (spec != null)
        {
            final Element specElement = document.createElement("spec");
            matchElement.appendChild(specElement);
            specElement.setTextContent(spec.toString());
        }

        return matchElement;
    }
}
