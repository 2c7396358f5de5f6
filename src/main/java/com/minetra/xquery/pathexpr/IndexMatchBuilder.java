/*
 * Builds the candidate index matches for a path expression as a singly linked list threaded
 * through each match's prev link, newest first. findHeadMatch seeds the list with one match per
 * accepted index whose root path is simple. extendMatch is then called once per path step,
 * prepending matches that advance an index spec by one step while keeping every earlier match
 * reachable. Callers must pass the head from the prior call as oldMatch, because that boundary
 * separates matches made for the previous step from older ones. Each index gets an
 * ExternalIndexMatch or a StandardIndexMatch depending on whether it is composite.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.IndexListView;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.util.Iterator;
import java.util.List;

final class IndexMatchBuilder {
    /**
     * Only passed to ExternalIndexMatch instances; standard matches receive neither the path
     * expression nor the order infos.
     */
    private final PathExpr2 pathExpr;
    private final List<OrderInfoHolder.OrderInfo> orderInfos;
    
    IndexMatchBuilder(PathExpr2 pathExpr, List<OrderInfoHolder.OrderInfo> orderInfos) {
        this.pathExpr = pathExpr;
        this.orderInfos = orderInfos;
    }
    
    /**
     * Returns null when no index passes: only MinetraIndex entries accepted by the filter and with a
     * simple root path get a match, with spec equal to root and priority 0.
     */
    IndexMatch findHeadMatch(IndexListView indexlist, IndexNameFilter indexFilter, RootPathStep rootNode) {
        // Each accepted index prepends its match in front of the current head, so the list ends up
        // in reverse iteration order with null as the last prev.
        IndexMatch headMatch = null;
        Iterator<? extends MinetraIndexIf> indexItr = indexlist.entryIterator();
        while (indexItr.hasNext()) {
            MinetraIndexIf indexBase = indexItr.next();
            // Entries of other MinetraIndexIf types are skipped, since the match constructors take
            // a MinetraIndex.
            if (!(indexBase instanceof MinetraIndex)) {
                continue;
            }
            MinetraIndex index = (MinetraIndex) indexBase;
            if (!indexFilter.accepts(index)) {
                continue;
            }
            PathSpec root = index.getPathIndexSpec();
            if (isSimplePath(root)) {
                // matchesCompletePath starts false whenever the root step has a predicate, and
                // spec starts equal to root, so the first extension tests the root spec itself.
                boolean matchesCompletePath = !rootNode.hasPred();
                headMatch = addIndexMatches(null, index, root, root, headMatch, false, matchesCompletePath, false, 0);
            }
        }
        return headMatch;
    }
    
    /**
     * Matches from headMatch up to but excluding oldMatch are the ones made for the previous step;
     * oldMatch and everything after it are older. Iteration starts from the original headMatch, so
     * matches prepended during this call are never revisited, and the returned head still reaches
     * every input match. With oldMatch null, the whole list counts as the previous step.
     */
    IndexMatch extendMatch(IndexNameFilter indexFilter, IndexMatch headMatch, IndexMatch oldMatch, PathStepNode step) {
        IndexMatch newMatch = headMatch;        
        // A positional step keeps each spec unchanged and only re-adds previous-step matches whose
        // spec is descendant, flagged as made for a // step.
        if (step.isPositional()) {
            for (IndexMatch currentMatch = headMatch; currentMatch != oldMatch; currentMatch = currentMatch.getPrev()) {
                newMatch = addChildMatch(indexFilter, currentMatch, newMatch);
            }
        } else {
            // fromParent is true here, which lets child-axis steps extend non-descendant specs.
            for (IndexMatch currentMatch = headMatch; currentMatch != oldMatch; currentMatch = currentMatch.getPrev()) {
                newMatch = addStepMatch(indexFilter, newMatch, currentMatch, step, true);
            }
            // Older matches get fromParent false, so a child-axis step extends them only through
            // descendant specs, and they never produce a complete-path match.
            for (IndexMatch currentMatch = oldMatch; currentMatch != null; currentMatch = currentMatch.getPrev()) {
                newMatch = addStepMatch(indexFilter, newMatch, currentMatch, step, false);
            }
        }
        return newMatch;
    }
    
    private IndexMatch addChildMatch(IndexNameFilter indexFilter, IndexMatch currentMatch, IndexMatch headMatch) {
        PathSpec spec = currentMatch.getSpec();
        // The copy keeps root, spec, flags and priority; only slashSlashStep becomes true.
        if (spec != null && spec.isDescendant() && indexFilter.accepts(currentMatch.getIndex())) {
            return addIndexMatches(currentMatch, currentMatch.getIndex(), currentMatch.getRoot(), spec, headMatch,
                    currentMatch.isNameMatchesExactly(), currentMatch.isMatchesCompletePath(), true, currentMatch.getPriority());
        } else {
            return headMatch;
        }
    }

    private IndexMatch addStepMatch(IndexNameFilter indexFilter, IndexMatch headMatch, IndexMatch currentMatch, PathStepNode pathStep, boolean fromParent) {
        if (!currentMatch.matchesStep(pathStep) || !indexFilter.accepts(currentMatch.getIndex())) {
            return headMatch;
        }
        PathSpec spec = currentMatch.getSpec();
        // matchQName gives 0 for no match and 2 for an exact name match; any other nonzero value
        // counts as a match that is not exact.
        int qnameMatch = pathStep.matchQName(spec);
        if (qnameMatch == 0) {
            return headMatch;
        }
        boolean stepOk, descendantOk;
        // On the child axis, a non-descendant spec can only be extended from a previous-step
        // match. descendantOk requires the spec's descendant flag to agree with whether the match
        // came from a // step, so a descendant spec reached without // gives false.
        if (pathStep.isChildAxis()) {
            stepOk = fromParent || spec.isDescendant();
            descendantOk = spec.isDescendant() == currentMatch.isSlashSlashStep();
        } else if (pathStep.isDescendantStep()) {
            stepOk = spec.isDescendant();
            descendantOk = true;
        } else if (pathStep.isSelfStep()) {
            // On a self step, only a match whose spec is still the very root object (compared by
            // reference) and is descendant qualifies.
            stepOk = spec == currentMatch.getRoot() && spec.isDescendant();
            descendantOk = true;
        } else {
            throw new MinetraXQueryInternalException("PathStep with unexpected step type");
        }
        if (!stepOk) {
            return headMatch;
        }
        boolean exact = qnameMatch == 2;
        PathSpec child = spec.getFirstChildStep();
        // A complete-path match needs an unbroken chain: it comes from the previous step, that
        // match was itself complete, the descendant flags agree, the name matches exactly, and
        // there is no predicate unless this is the last index step.
        boolean matchesCompletePath = fromParent && currentMatch.isMatchesCompletePath() && descendantOk && exact
                && (!pathStep.hasPred() || child == null);
        int newPriority = currentMatch.getPriority();
        // Priority grows only for named specs; for example, priority 4 with step level 3 becomes 7
        // on a descendant spec and 10 on a child spec.
        if (spec.getLocalName() != null) {
            newPriority += spec.isDescendant() ? pathStep.getLevel() : pathStep.getLevel() * 2;
        }
        // The new match advances to the spec's first child step, which is null once the index path
        // is used up.
        return addIndexMatches(currentMatch, currentMatch.getIndex(), currentMatch.getRoot(), child, headMatch,
                exact, matchesCompletePath, false, newPriority);
    }

    /** True if the spec or one of its child steps has a sibling step. */
    private boolean hasSiblingStep(PathSpec spec) {
        // Follows only the chain of first child steps, checking each one for a next sibling step.
        return spec != null && (spec.getNextSiblingStep() != null || hasSiblingStep(spec.getFirstChildStep()));
    }

    /** True if any spec in the tree below (and beside) this one has a sibling step. */
    private boolean containsSiblingStep(PathSpec spec) {
        // Recurses over the whole tree through getFirstChild and getNextSibling, applying
        // hasSiblingStep at each node.
        return spec != null && (hasSiblingStep(spec) || containsSiblingStep(spec.getFirstChild()) || containsSiblingStep(spec.getNextSibling()));
    }

    /**
     * A simple path is non-null, has no grandchildren reached through getFirstChild, and has no
     * sibling step anywhere; for example, a root whose child has its own child is rejected.
     */
    private boolean isSimplePath(PathSpec spec) {
        if (spec == null) {
            return false;
        }
        PathSpec child;
        for (child = spec.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getFirstChild() != null) {
                return false;
            }
        }
        if (containsSiblingStep(spec)) {
            return false;
        }
        return true;
    }
    
    /**
     * Every call prepends one match onto headMatch. If the spec is on the self axis, a second
     * match for its first child step is prepended too, with nameMatchesExactly false, and the
     * recursion repeats for consecutive self-axis steps.
     */
    private IndexMatch addIndexMatches(IndexMatch sourceIndexMatch, MinetraIndex index, PathSpec root, PathSpec spec,
            IndexMatch headMatch, boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
        IndexMatch newHeadMatch;
        if (sourceIndexMatch == null) {
            newHeadMatch = createRootMatch(index, root, spec, headMatch, nameMatchesExactly, matchesCompletePath,
                    slashSlashStep, priority);
        } else {
            newHeadMatch = createMatch(sourceIndexMatch, root, spec, headMatch, nameMatchesExactly, matchesCompletePath,
                    slashSlashStep, priority);
        }
        if (spec != null && spec.isSelfAxis()) {
            newHeadMatch = addIndexMatches(sourceIndexMatch, index, root, spec.getFirstChildStep(), newHeadMatch, false,
                    matchesCompletePath, slashSlashStep, priority);
        }
        return newHeadMatch;
    }

    private IndexMatch createMatch(IndexMatch sourceIndexMatch, PathSpec root, PathSpec spec, IndexMatch headMatch,
            boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
        // Composite indexes get an ExternalIndexMatch that also carries the path expression and
        // order infos; all other indexes get a StandardIndexMatch.
        if (BaseIndex2.isCompositeType(sourceIndexMatch.getIndex())) {
            return new ExternalIndexMatch(sourceIndexMatch, root, spec, headMatch, nameMatchesExactly, matchesCompletePath,
                    slashSlashStep, priority, pathExpr, orderInfos);
        } else {
            return new StandardIndexMatch(sourceIndexMatch, root, spec, headMatch, nameMatchesExactly, matchesCompletePath,
                    slashSlashStep, priority);
        }
    }

    /**
     * Makes the same choice as createMatch but builds from the index itself; it is used only when
     * no source match exists, which means for head matches.
     */
    private IndexMatch createRootMatch(MinetraIndex index, PathSpec root, PathSpec spec, IndexMatch headMatch,
            boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
        if (BaseIndex2.isCompositeType(index)) {
            return new ExternalIndexMatch(index, root, spec, headMatch, nameMatchesExactly, matchesCompletePath,
                    slashSlashStep, priority, pathExpr, orderInfos);
        } else {
            return new StandardIndexMatch(index, root, spec, headMatch, nameMatchesExactly, matchesCompletePath,
                    slashSlashStep, priority);
        }
    }
}
