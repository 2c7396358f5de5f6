package com.minetra.xquery.pathexpr;

import com.minetra.core.index.AbstractIndex;
import com.minetra.core.index.IndexCollection;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds the chains of IndexMatches used during plan creation.
 */
final class IndexMatchBuilder {

    private final PathExpr pathExpr;
    private final List<SortKeyComparator.OrderSpec> orderInfos;

    /**
     * @param pathExpr pathexpr of the indexmatchbuilder
     * @param orderInfos order information, needed for index access
     */
    IndexMatchBuilder(PathExpr pathExpr, List<SortKeyComparator.OrderSpec> orderInfos){
        // orderInfos is handed unchanged to every text index match created by this builder.
        this.pathExpr = pathExpr; this.orderInfos = orderInfos;
    }


    /**
     * find the head IndexMatches for all usable indexes in the index list
     *
     * @param indexlist index list for finding index matches
     * @param ignoredIndexes names of indices that should be ignored during index match creation
     * @param rootNode the root step of the path
     * @return the new match
     */
    IndexMatch findHeadMatch(IndexCollection indexlist, Set<String> ignoredIndexes, RootStep rootNode) {
        // Stays null when no index qualifies; each qualifying index is put in front of the list,
        // so the last one iterated ends up as head.
        IndexMatch headMatch = null;
        Iterator<AbstractIndex> indexItr = indexlist.getFilteredIterator();
        while (indexItr.hasNext()) {
            AbstractIndex indexBase = indexItr.next();
            if (indexBase instanceof MinetraIndex) {
                MinetraIndex index = (MinetraIndex) indexBase;
                // Corrupt or explicitly ignored indexes never start a chain.
                if (index.isCorrupt() || ignoredIndexes.contains(index.getName())) continue;
                PathSpec root = index.getPathIndexSpec();

                // only indexes with a simple path spec without predicates are used
                if (!isSimpleSpec(root)) continue;

                // Head matches start with priority 0 and an inexact name. They count as matching
                // the complete path only when the root step is the whole path.
                headMatch = addMatchWithChildren(null, index, root, root, headMatch,
                        false,  !rootNode.hasNextStep(), false, 0);
            }
        }
        return headMatch;
    }

    /**
     * given previous IndexMatches, find additional IndexMatches which can be accessed
     * by extending the previous IndexMatches with an additional step. head to tail part of
     * singly linked list for which lastMatch is the tail
     *
     * @param ignoredIndexes names of indices that should be ignored during index match creation
     * @param oldHeadMatch old headMatch
     * @param lastMatch the 'latest' match
     * @param pathStep the extended step
     * @return the new headmatch
     */
    IndexMatch extendMatches(Set<String> ignoredIndexes, IndexMatch oldHeadMatch, IndexMatch lastMatch, PathStep2 pathStep) {

        IndexMatch newHeadMatch = oldHeadMatch;

        // New matches are always put in front of oldHeadMatch. The loops below start at
        // oldHeadMatch, so they never visit matches created during this call.
        if (pathStep.isSlashStep()) {
            // '/' step: find all top-level index matches
            for (IndexMatch indexMatch = oldHeadMatch; indexMatch != lastMatch; indexMatch = indexMatch.getPrevMatch()) {
                newHeadMatch = addRootedMatch(ignoredIndexes, indexMatch, newHeadMatch);
            }
        } else {
            // all other steps: extend the pathspec for all the existing indexmatches

            // 1st pass: extend the matches added by the previous step, directly from their parent
            for (IndexMatch prevMatch = oldHeadMatch; prevMatch != lastMatch; prevMatch = prevMatch.getPrevMatch()) {
                newHeadMatch = addStepMatch(ignoredIndexes, newHeadMatch, prevMatch, pathStep, true);
            }

            // 2nd pass: extend the older matches, not directly from their parent
            for (IndexMatch prevMatch = lastMatch; prevMatch != null; prevMatch = prevMatch.getPrevMatch()) {
                newHeadMatch = addStepMatch(ignoredIndexes, newHeadMatch, prevMatch, pathStep, false);
            }
        }
        return newHeadMatch;
    }

    /**
     * add the IndexMatches for a rooted IndexMatch on the '/' axis
     *
     * @param ignoredIndexes index names that are to be ignored
     * @param pnode source indexmatch
     * @param headMatch current headmatch
     * @return new headmatch
     */
    private IndexMatch addRootedMatch(Set<String> ignoredIndexes, IndexMatch pnode, IndexMatch headMatch) {

        PathSpec spec = pnode.getSpec();
        // Only child-axis specs qualify. The copy keeps spec, root, name flag, completeness and
        // priority, but sets slashSlashStep.
        if (spec != null && spec.isChildAxis() && !ignoredIndexes.contains(pnode.getIndex().getName())) {
            return addMatchWithChildren(pnode, pnode.getIndex(), pnode.getRootSpec(), spec, headMatch,
                    pnode.isNameMatchesExactly(), pnode.isMatchesCompletePath(), true, pnode.getPriority());
        }
        return headMatch;
    }

    /**
     * extend an IndexMatch with a path step
     *
     * @param ignoredIndexes names of indices that should be ignored during index match creation
     * @param headMatch the current matches, head to tail in singlylinked list
     * @param prevMatch the match to extend
     * @param pathStep the current step
     * @param fromParent direct from parent?
     * @return a new headmatch
     */
    private IndexMatch addStepMatch(Set<String> ignoredIndexes, IndexMatch headMatch, IndexMatch prevMatch, PathStep2 pathStep, boolean fromParent){

        // Cheap structural checks come first; matchIndexSpec runs only for specs that can still be
        // extended.
        if (!prevMatch.matchesStep(pathStep)) return headMatch;
        if (ignoredIndexes.contains(prevMatch.getIndex().getName())) return headMatch;
        PathSpec spec = prevMatch.getSpec();
        // 0 means the step's name does not match the spec, 2 means an exact match; any other
        // nonzero value is a partial match.
        int qnameMatch = pathStep.matchIndexSpec(spec);
        if (qnameMatch == 0) return headMatch;
        boolean specNonNull = false;
        boolean specEqualToRoot = false;
        if (pathStep.isRootStep()) {
            // For a root step, an older match (not from its parent) is only extended along a
            // child-axis spec. specEqualToRoot holds when the axis agrees with the '//' flag of
            // the match being extended.
            specNonNull = fromParent || spec.isChildAxis();
            specEqualToRoot = spec.isChildAxis() == prevMatch.isSlashSlashStep();
        } else if (pathStep.isChildStep()) {
            specNonNull = spec.isChildAxis();
            specEqualToRoot = true;
        } else if (pathStep.isSelfStep()) {
            // A self step can only extend a match still at its root spec, and only on the child
            // axis.
            specNonNull = spec == prevMatch.getRootSpec() && spec.isChildAxis();
            specEqualToRoot = true;
        } else {
            throw new MinetraXQueryInternalException("PathStep with unexpected step type");
        }
        if (!specNonNull) return headMatch;
        boolean nameMatchesExactly = qnameMatch == 2;
        PathSpec newSpec = spec.getNextStep();

        // All conditions must hold. If the index path runs out (newSpec null) before the query
        // path does, the match still counts as complete.
        boolean matchesCompletePath = fromParent && prevMatch.isMatchesCompletePath()
                                    && specEqualToRoot && nameMatchesExactly
                                    && (!pathStep.hasNextStep() || newSpec == null);

        // a named spec raises the priority by the step level, doubled when not on the child axis
        int priority = prevMatch.getPriority();
        // Example: previous priority 3, step level 2 gives 5 on the child axis and 7 otherwise. A
        // spec without a name test leaves the priority unchanged.
        if (spec.getNameTest()!= null) {priority = priority + (spec.isChildAxis() ? pathStep.getLevel() : pathStep.getLevel() * 2);}
        return addMatchWithChildren(prevMatch, prevMatch.getIndex(), prevMatch.getRootSpec(), newSpec, headMatch,
                nameMatchesExactly, matchesCompletePath, false, priority);
    }


    /**
     * tests if there are predicates in this indexspec
     *
     * @param root the pathspec
     * @return true if there is a predicate at this level or in its following steps
     */
    private boolean hasPredicate(PathSpec root) {
        // Walks only the next-step chain, not children or siblings.
        return root != null && (root.getPredicate() != null || hasPredicate(root.getNextStep()));
    }

    /**
     * tests if there are predicates in this indexspec
     *
     * @param root the pathspec
     * @return true if there is a predicate anywhere in the tree
     */
    private boolean hasPredicateInTree(PathSpec root) {
        // Covers every child and sibling subtree as well, so a predicate anywhere rejects the
        // index.
        return root != null && (hasPredicate(root) || hasPredicateInTree(root.getFirstChild()) || hasPredicateInTree(root.getNextSibling()));
    }

    /**
     * check that no child spec of the root has children of its own and that the spec has no predicates
     *
     * @param root the pathspec
     * @return true if the spec is simple
     */
    private boolean isSimpleSpec(PathSpec root) {
        // A null root spec is never simple, so such indexes are skipped.
        if (root == null) return false;
        // check for childSpecs
        for (PathSpec s = root.getFirstChild(); s != null; s = s.getNextSibling()) {
            // Only one level of child specs is allowed below the root.
            if (s.getFirstChild() != null) return false;
        }
        if(hasPredicateInTree(root)) return false;
        return true;
    }

    /**
     * add a node to a singlylinked list of nodes
     *
     * @param prevMatch the source match, or null for an initial match
     * @param index the index
     * @param root the root of the pathspec
     * @param spec the pathspec
     * @param headMatch the head of the matches
     * @return a new headMatch
     */
    private IndexMatch addMatchWithChildren(IndexMatch prevMatch, MinetraIndex index, PathSpec root, PathSpec spec,
            IndexMatch headMatch, boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {

        IndexMatch newHeadMatch;
        if(prevMatch == null) {
            newHeadMatch = createMatch(index, root, spec, headMatch, nameMatchesExactly,
                    matchesCompletePath, slashSlashStep, priority);
        } else {
            newHeadMatch = createMatch(prevMatch, root, spec, headMatch, nameMatchesExactly,
                    matchesCompletePath, slashSlashStep, priority);
        }

        // a descendant-or-self spec also yields a match for its next step
        if (spec != null && spec.isDescendantOrSelf()) {
            // A descendant-or-self spec may match zero steps, so the following spec gets its own
            // match without an exact name. This recurses until a spec that is not
            // descendant-or-self, or null, is reached. The extra match becomes the new head.
            newHeadMatch = addMatchWithChildren(prevMatch, index, root, spec.getNextStep(), newHeadMatch,
                    false, matchesCompletePath, slashSlashStep, priority);
        }

        return newHeadMatch;
    }

    /**
     * @param sourceIndexMatch source indexmatch
     * @param root root spec
     * @param spec path spec
     * @param headMatch headmatch of the chain
     * @param nameMatchesExactly collected
     * @param matchesCompletePath collected
     * @param slashSlashStep step is a '//' step
     * @param priority compared to other indices
     * @return the new match
     */
    private IndexMatch createMatch(IndexMatch sourceIndexMatch, PathSpec root, PathSpec spec,
            IndexMatch headMatch, boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
        // The choice is made only by AbstractIndex.isElementIndex. Only text index matches receive
        // the path expression and order infos.
        if(AbstractIndex.isElementIndex(sourceIndexMatch.getIndex())) {
            return new TextIndexMatch(sourceIndexMatch, root, spec, headMatch, nameMatchesExactly,
                    matchesCompletePath, slashSlashStep, priority, pathExpr, orderInfos);
        } else {
            return new ElementIndexMatch(sourceIndexMatch, root, spec, headMatch, nameMatchesExactly,
                    matchesCompletePath, slashSlashStep, priority);
        }
    }

    private IndexMatch createMatch(MinetraIndex index, PathSpec root, PathSpec spec,
            IndexMatch headMatch, boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
        if(AbstractIndex.isElementIndex(index)) {
            return new TextIndexMatch(index, root, spec, headMatch, nameMatchesExactly,
                    matchesCompletePath, slashSlashStep, priority, pathExpr, orderInfos);
        } else {
            return new ElementIndexMatch(index, root, spec, headMatch, nameMatchesExactly,
                    matchesCompletePath, slashSlashStep, priority);
        }
    }

}
