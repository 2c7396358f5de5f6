package com.minetra.xquery.pathexpr;

import com.minetra.core.index.IndexStatistics;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomDocument;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;

import java.util.List;

import org.w3c.dom.Element;

/**
 * This abstract class is the base for all index match classes.  Invoking
 * collectKeys(), will return a list of index keys for the index represented by
 * this index match object.
 *
 */
public abstract class IndexMatch {
    /**
     * Statistics come from the index itself only for an initial match; derived matches share the
     * object held by their source match.
     */
    private final MinetraIndex index;
    private final IndexStatistics indexStatistics;

    private final PathSpec root;
    private final PathSpec spec;
    /**
     * Matches form a singly linked list through prev, newest first; the last match in a chain has
     * a null prev.
     */
    private final IndexMatch prev;
    private final boolean nameMatchesExactly;
    private final boolean matchesCompletePath;
    private final boolean slashSlashStep;
    private final int priority;
    private final boolean initial;

    IndexMatch(MinetraIndex index, PathSpec root, PathSpec spec, IndexMatch prev, boolean nameMatchesExact, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
        // Root-level match: statistics come from the index view, and initial is true.
        this(index, index.getIndexView(), root, spec, prev, nameMatchesExact, matchesCompletePath, slashSlashStep, priority, true);
    }

    IndexMatch(IndexMatch sourceIndexMatch, PathSpec root, PathSpec spec, IndexMatch prev, boolean nameMatchesExact, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
        // Derived match: reuses the source's index and statistics, and initial is false.
        this(sourceIndexMatch.getIndex(), sourceIndexMatch.getIndexStatistics(), root, spec, prev, nameMatchesExact, matchesCompletePath, slashSlashStep, priority, false);
    }

    private IndexMatch(MinetraIndex index, IndexStatistics indexStatistics, PathSpec root, PathSpec spec, IndexMatch prev, boolean nameMatchesExact, boolean matchesCompletePath,
                       boolean slashSlashStep, int priority, boolean initial) {
        this.index = index;
        this.indexStatistics = indexStatistics;
        this.root = root;
        this.spec = spec;
        this.prev = prev;
        this.nameMatchesExactly = nameMatchesExact;
        this.matchesCompletePath = matchesCompletePath;
        this.slashSlashStep = slashSlashStep;
        this.priority = priority;
        this.initial = initial;
    }

    /**
     * @return The index associated with this index match object.
     */
    public MinetraIndex getIndex() {
        return index;
    }

    /**
     * @return A IndexStatistics object for the index in index match object
     */
    public IndexStatistics getIndexStatistics() {
        return indexStatistics;
    }

    /** @return The root for the index path */
    PathSpec getRoot() {
        return root;
    }

    /** @return The path spec for the index */
    PathSpec getSpec() {
        return spec;
    }

    /**
     * @return The previous index match in the list, or null if there is none.
     */
    public IndexMatch getPrev() {
        return prev;
    }

    /** @return True if this index matches the qname of the leaf node */
    boolean isNameMatchesExactly() {
        return nameMatchesExactly;
    }

    /** @return The priority for the index match. */
    public int getPriority() {
        return priority;
    }

    /**
     * @return True if all paths used to match this index match will also
     *         complete the complete path used by the index associated with this
     *         index match object.
     */
    public boolean isMatchesCompletePath() {
        return matchesCompletePath;
    }

    /** @return True if this index match was made for a // step. */
    boolean isSlashSlashStep() {
        return slashSlashStep;
    }

    /**
     * @param qContext The context for the current query
     * @param preds An array of optimized versions of the predicates to be
     *        pruned
     * @param prunedPreds A list to which pruned predicates will be added
     * @return A IndexKeyList containing keylists for this index.
     */
    abstract IndexKeyList collectKeys(QueryContext2 qContext, PredicateHolder[] preds, List<Pnode> prunedPreds, PathStepNode leaf, IndexPlanDebug2 plan, boolean predIsRequired, PathStepWithCondition leafInfo,
            IndexOptimizerDebug debugInfo);

    /**
     * @return True if this index is implicitly constructed or otherwise not
     *         associated with this PathStep/PathExpr
     */
    public abstract boolean isImplicit();

    /**
     * @param step A PathStep
     * @return True if the specified PathStep can match this index
     */
    boolean matchesStep(PathStepNode step) {
        // The step is not consulted here; a null spec, or a self-axis, attribute or metadata spec,
        // never matches.
        return spec != null && !spec.isSelfAxis() && !spec.isAttribute() && !spec.isMetadata();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("index: ").append(index.getName()).append(" - ").append(index.toString()).append("\n");
        sb.append("implicit: ").append(isImplicit()).append("\n");
        sb.append("nameMatchesExactly: ").append(nameMatchesExactly).append("\n");
        sb.append("matchesCompletePath: ").append(matchesCompletePath).append("\n");
        sb.append("slashSlashStep: ").append(slashSlashStep).append("\n");
        sb.append("priority: ").append(priority).append("\n");
        sb.append("initial: ").append(initial).append("\n");
        if (root != null) {
            sb.append("root: ").append(root.toString()).append("\n");
        }
        if (spec != null) {
            sb.append("spec: ").append(spec.toString()).append("\n");
        }
        if (prev != null) {
            // prev prints itself recursively, so the output covers the whole chain back to the
            // first match, and the recursion is as deep as the chain is long.
            sb.append("prev: ").append("\n").append(prev.toString());
        }
        return sb.toString();
    }

    /** @return a DOM representation of this index match. */
    public Element toDomElement(DomDocument doc, String elemName) {
        Element ret = doc.createElement(elemName);
        ret.setAttribute("namematchesexactly", Boolean.toString(nameMatchesExactly));
        ret.setAttribute("matchescompletepath", Boolean.toString(matchesCompletePath));
        ret.setAttribute("initial", Boolean.toString(initial));
        ret.setAttribute("slashslashstep", Boolean.toString(slashSlashStep));
        ret.setAttribute("priority", Integer.toString(priority));
        ret.setAttribute("indexname", index.getName());

        {
            Element root = doc.createElement("root");
            ret.appendChild(root);
            // Unlike spec, root is written without a null check, so root must be non-null when
            // this is called.
            root.setTextContent(this.root.toString());
        }
        if (spec != null) {
            Element spec = doc.createElement("spec");
            ret.appendChild(spec);
            spec.setTextContent(this.spec.toString());
        }
        return ret;
    }

}
