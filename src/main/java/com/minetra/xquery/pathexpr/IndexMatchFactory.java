package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Factory for IndexMatches
 */
final class IndexMatchFactory {
    /**
     * pathExpr and orderInfos are only handed on to ImplicitIndexMatch, which is created for
     * multi-path indexes.
     */
    private final PathExpr pathExpr;
    private final List<OrderInstruction.OrderInfo> orderInfos;

    IndexMatchFactory(PathExpr pathExpr, List<OrderInstruction.OrderInfo> orderInfos) {
        this.pathExpr = pathExpr;
        this.orderInfos = orderInfos;
    }

    /**
     * Builds the first chain of matches, one per usable MinetraIndex that is not corrupt, not
     * ignored and has a supported spec. Each new match links to the previous head, so the chain is
     * walked from the newest match via getPrev. Returns null if no index qualifies.
     */
    IndexMatch createInitialIndexMatch(MinetraIndexList indexlist, Set<String> ignoredIndexes, PnodeRoot rootNode) {
        // Create a IndexMatch for all indices that satisfy the restriction of 'isSupportedSpec()'
        IndexMatch headMatch = null;
        // for each index still usable
        Iterator<BaseIndex2> indexItr = indexlist.entryIterator();
        while (indexItr.hasNext()) {
            BaseIndex2 indexBase = indexItr.next();
            if (indexBase instanceof MinetraIndex) {
                MinetraIndex index = (MinetraIndex) indexBase;
                if (!index.isCorrupt() && !ignoredIndexes.contains(index.getName())) {
                    // get index specifications
                    PISpec root = index.getPathIndexSpec();
                    // (1) Restricting conditions:
                    if (isSupportedSpec(root)) {
                        // A predicate on the root node means no match started here can cover the
                        // complete path.
                        boolean completePath = !rootNode.hasPred();
                        headMatch = pushMatchWithSelfChildren(null, index, root, root, headMatch, false,
                                completePath, false, 0);
                    }
                }
            }
        }
        return headMatch;
    }

    /**
     * Extends the chain by one path step. Matches from headMatch up to, but not including,
     * oldMatch were created for the previous step; oldMatch and older ones come from earlier
     * steps. With a null oldMatch the first loop covers the whole chain and the second does
     * nothing. Returns the new head, or headMatch itself if nothing was added.
     */
    IndexMatch addNewMatches(Set<String> ignoredIndexes, IndexMatch headMatch, IndexMatch oldMatch, PnodePath step) {
        // seek matches of last step in all indices
        IndexMatch newMatch = headMatch;
        // Only matches from the previous step are continued here, and only through descendant
        // specs.
        if (step.isUnrestrictedDOSStep()) {
            // previous steps have unrestricted DOS predecessors so any descendants
            // are matches
            for (IndexMatch currentMatch = headMatch; currentMatch != oldMatch; currentMatch = currentMatch.getPrev()) {
                newMatch = addDosMatches(ignoredIndexes, currentMatch, newMatch);
            }
        } else {
            // first check the matches created in the last step (from headMatch
            // up to oldMatch)
            for (IndexMatch currentMatch = headMatch; currentMatch != oldMatch; currentMatch = currentMatch.getPrev()) {
                // fromParent is true: these matches ended on the directly preceding step, so a
                // child step may follow them.
                newMatch = addMatches(ignoredIndexes, newMatch, currentMatch, step, true);
            }
            // now check the older matches (from oldMatch onwards)
            for (IndexMatch currentMatch = oldMatch; currentMatch != null; currentMatch = currentMatch.getPrev()) {
                // fromParent is false: an older match can only be continued by a child step
                // through a descendant spec.
                newMatch = addMatches(ignoredIndexes, newMatch, currentMatch, step, false);
            }
        }
        return newMatch;
    }

    /**
     * Pushes the same spec again as a slash-slash step, keeping exactness, completeness and
     * priority. Only descendant specs qualify.
     */
    private IndexMatch addDosMatches(Set<String> ignoredIndexes, IndexMatch currentMatch, IndexMatch headMatch) {
        PISpec spec = currentMatch.getSpec();
        if (spec != null && spec.isDescendant() && !ignoredIndexes.contains(currentMatch.getIndex().getName())) {
            headMatch = pushMatchWithSelfChildren(currentMatch, currentMatch.getIndex(), currentMatch.getRoot(), spec,
                    headMatch, currentMatch.nameMatchesExactly(), currentMatch.matchesCompletePath(), true,
                    currentMatch.getPriority());
        }
        return headMatch;
    }

    private IndexMatch addMatches(Set<String> ignoredIndexes, IndexMatch headMatch, IndexMatch currentMatch,
            PnodePath pathStep, boolean fromParent) {
        if (currentMatch.canSpecMatchPnodePath(pathStep) && !ignoredIndexes.contains(currentMatch.getIndex().getName())) {
            PISpec spec = currentMatch.getSpec();
            // 0 means no name match and 2 an exact one. Any other nonzero value counts as a
            // non-exact match.
            int qnameMatch = pathStep.qnameMatches(spec);
            if (qnameMatch != 0) {
                boolean stepOk;
                boolean equalAxis;
                if (pathStep.isChildNode()) {
                    stepOk = fromParent || spec.isDescendant();
                    equalAxis = spec.isDescendant() == currentMatch.isSlashSlashStep();
                } else if (pathStep.isDESCNode()) {
                    stepOk = spec.isDescendant();
                    equalAxis = true;
                } else if (pathStep.isDOSNode()) {
                    // A descendant-or-self step is accepted only at the index root spec.
                    stepOk = spec == currentMatch.getRoot() && spec.isDescendant();
                    equalAxis = true;
                } else {
                    throw new MinetraXQueryInternalException("PathStep with unexpected step type"); //$NON-NLS-1$
                }
                if (stepOk) {
                    // if the current step was Fully matched, and former
                    // steps were fully and completely matched,
                    // add this match for the current index.
                    boolean exact = (qnameMatch == 2);
                    // Complications: we cannot proceed to the children of
                    // currentSpec if we are trying to walk further than its
                    // first child. This is *always* the
                    // case if the predicate belonging to the child is not
                    // [true()]. Even if it is [true()] we cannot be sure
                    // it won't change, so we may not proceed either.
                    PISpec firstChildStep = spec.getFirstChildStep();
                    // completePath is ANDed with the source match, so once false it stays false
                    // for every later match derived from it.
                    boolean completePath = fromParent && currentMatch.matchesCompletePath() && equalAxis && exact
                            && (!pathStep.hasPred() || firstChildStep == null);
                    // Example: at step level 3 a named descendant spec adds 3 and a named child
                    // spec adds 6. Specs with a null local name add nothing.
                    int newPriority = currentMatch.getPriority();
                    if (spec.getLocalname() != null) {
                        newPriority += spec.isDescendant() ? pathStep.getLevel() : pathStep.getLevel() * 2;
                    }
                    // The new match points at the first child step of spec, the next spec still to
                    // be matched.
                    headMatch = pushMatchWithSelfChildren(currentMatch, currentMatch.getIndex(), currentMatch.getRoot(),
                            firstChildStep, headMatch, exact, completePath, false, newPriority);
                }
            }
        }
        return headMatch;
    }

    private boolean usesUnionsPath(PISpec spec) {
        // True if any spec on the first-child chain has a sibling step.
        return spec != null && (spec.getNextSiblingStep() != null || usesUnionsPath(spec.getFirstChildStep()));
    }

    private boolean usesUnionsSpec(PISpec spec) {
        // Also follows value children and value siblings recursively.
        return spec != null && (usesUnionsPath(spec) || usesUnionsSpec(spec.getFirstChildValue())
                || usesUnionsSpec(spec.getNextSiblingValue()));
    }

    /**
     * Supported means: not null, no value child that has a value child of its own, and no sibling
     * steps or values anywhere.
     */
    private boolean isSupportedSpec(PISpec spec) {
        if (spec == null) // should never occur but hey...
        {
            return false;
        } else /* no difficult XML values */{
            for (PISpec child = spec.getFirstChildValue(); child != null; child = child.getNextSiblingValue()) {
                if (child.getFirstChildValue() != null) {
                    return false;
                }
            }
        }
        if (usesUnionsSpec(spec)) {
            return false;
        }
        return true;
    }

    /**
     * Pushes a match for spec. If spec is a self-axis step, it also pushes matches for its first
     * child step recursively, marked non-exact, so a self step never blocks matching. Returns the
     * new head.
     */
    private IndexMatch pushMatchWithSelfChildren(IndexMatch sourceIndexMatch,
                                                 MinetraIndex index,
                                                 PISpec root,
                                                 PISpec spec,
                                                 IndexMatch headMatch,
                                                 boolean exact,
                                                 boolean completePath,
                                                 boolean slashSlashStep,
                                                 int priority) {
        IndexMatch newHeadMatch;
        if (sourceIndexMatch == null) {
            newHeadMatch = createNewIndexMatch(index, root, spec, headMatch, exact, completePath, slashSlashStep,
                    priority);
        } else {
            newHeadMatch = createNewIndexMatch(sourceIndexMatch, root, spec, headMatch, exact, completePath,
                    slashSlashStep, priority);
        }
        // if newSpec is self-axis, add the children to:-)
        if (spec != null && spec.isSelfAxis()) {
            newHeadMatch = pushMatchWithSelfChildren(sourceIndexMatch, index, root, spec.getFirstChildStep(),
                    newHeadMatch, false, completePath, slashSlashStep, priority);
        }
        return newHeadMatch;
    }

    private IndexMatch createNewIndexMatch(IndexMatch sourceIndexMatch, PISpec root, PISpec spec, IndexMatch headMatch,
            boolean exact, boolean completePath, boolean slashSlashStep, int priority) {
        // Multi-path indexes get an ImplicitIndexMatch, which also receives pathExpr and
        // orderInfos.
        if (BaseIndex2.isCompositeType(sourceIndexMatch.getIndex())) {
            return new ImplicitIndexMatch(sourceIndexMatch, root, spec, headMatch, exact, completePath, slashSlashStep,
                    priority, pathExpr, orderInfos);
        } else {
            return new ExplicitIndexMatch(sourceIndexMatch, root, spec, headMatch, exact, completePath, slashSlashStep,
                    priority);
        }
    }

    private IndexMatch createNewIndexMatch(MinetraIndex index, PISpec root, PISpec spec, IndexMatch headMatch,
            boolean exact, boolean completePath, boolean slashSlashStep, int priority) {
        if (BaseIndex2.isCompositeType(index)) {
            return new ImplicitIndexMatch(index, root, spec, headMatch, exact, completePath, slashSlashStep, priority,
                    pathExpr, orderInfos);
        } else {
            return new ExplicitIndexMatch(index, root, spec, headMatch, exact, completePath, slashSlashStep, priority);
        }
    }
}
