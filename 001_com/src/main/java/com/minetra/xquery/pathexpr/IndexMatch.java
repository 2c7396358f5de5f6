package com.minetra.xquery.pathexpr;

import com.minetra.core.index.IndexStatistics;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomDocument;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.DebugStep;
import com.minetra.xquery.pathexpr.debug.DebugTrace;

import java.util.List;

import org.w3c.dom.Element;

/**
 * lightweight class used to determine matches between indices and PathSteps
 */
public abstract class IndexMatch {

    /**
     * Index whose statistics and plan this match stands for; shared by every match derived from
     * the same head match.
     */
    private final MinetraIndex index;

    /* statistics of the index */
    private final IndexStatistics indexStatistics;

    private final PathSpec rootSpec;
    private final PathSpec pathSpec;
    private final IndexMatch prevMatch;
    private final boolean nameMatchesExactly;
    private final boolean matchesCompletePath;
    private final boolean slashSlashStep;
    private final int priority;

    private final boolean initial; // initial Match, only used for debugging

    /**
     * @param index minetra index
     * @param root root spec
     * @param spec path spec
     * @param prev previous indexmatch
     * @param nameMatchesExactly does the name match with the spec
     * @param matchesCompletePath matches complete path
     * @param slashSlashStep is this start step a '//' step
     * @param priority relative priority of this match
     */
    IndexMatch(MinetraIndex index, PathSpec root, PathSpec spec,
            IndexMatch prev, boolean nameMatchesExactly,  boolean matchesCompletePath,
            boolean slashSlashStep, int priority) {
        // Each match built straight from an index gets its own fresh statistics object and is
        // marked initial.
        this(index, index.newStatistics(), root, spec, prev, nameMatchesExactly, matchesCompletePath,
                slashSlashStep, priority, true);
    }

    /**
     * @param sourceIndexMatch source index match
     * @param root root spec
     * @param spec path spec
     * @param prev previous indexmatch
     * @param nameMatchesExactly does the name match with the spec
     * @param matchesCompletePath matches complete path
     * @param slashSlashStep is this start step a '//' step
     * @param priority relative priority of this match
     */
    IndexMatch(IndexMatch sourceIndexMatch, PathSpec root, PathSpec spec,
            IndexMatch prev, boolean nameMatchesExactly,  boolean matchesCompletePath,
            boolean slashSlashStep, int priority) {
        // Derived matches share the source match's statistics object, so statistics gathered
        // through any match in a derivation line are seen by all of them.
        this(sourceIndexMatch.getIndex(), sourceIndexMatch.getIndexStatistics(), root, spec, prev, nameMatchesExactly,
                matchesCompletePath,slashSlashStep, priority, false);
    }

    /**
     * @param index minetra index
     * @param indexStatistics statistics of the index
     * @param root root spec
     * @param spec path spec
     * @param prev previous indexmatch
     * @param nameMatchesExactly does the name match with the spec
     * @param matchesCompletePath matches complete path
     * @param slashSlashStep is this start step a '//' step
     * @param priority relative priority of this match
     * @param initial for debug purposes: is this the initial indexmatch
     */
    private IndexMatch(MinetraIndex index, IndexStatistics indexStatistics, PathSpec root, PathSpec spec,
            IndexMatch prev, boolean nameMatchesExactly,  boolean matchesCompletePath,
            boolean slashSlashStep, int priority, boolean initial) {
        this.index = index; this.indexStatistics = indexStatistics;
        // prev is the next-older node of the singly linked match list (the builder passes the
        // current head here), not necessarily the match this one was derived from.
        this.rootSpec = root; this.pathSpec = spec; this.prevMatch = prev;
        this.nameMatchesExactly = nameMatchesExactly;
        this.matchesCompletePath = matchesCompletePath; this.slashSlashStep = slashSlashStep;
        this.priority = priority; this.initial = initial;
    }

    /**
     * @return the MineTra index
     */
    public MinetraIndex getIndex() {
        return index;
    }

    public IndexStatistics getIndexStatistics(){
        return indexStatistics;
    }

    PathSpec getRootSpec() {
        return rootSpec;
    }

    PathSpec getSpec() {
        return pathSpec;
    }

    /**
     * @return the IndexMatch that preceedes this IndexMatch or null if no such IndexMatch
     */
    public IndexMatch getPrevMatch() {
        return prevMatch;
    }

    boolean isNameMatchesExactly() {
        return nameMatchesExactly;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isMatchesCompletePath() {
        return matchesCompletePath;
    }

    boolean isSlashSlashStep() {
        return slashSlashStep;
    }

    /**
     * Implementations supply the index keys matching this step for the given predicate values and
     * endpoints.
     */
    abstract IndexKeyList collectMatches(XQueryContext context, PredicateValue[] predicateValues,
            List<Pnode> leftExprs, PathStep2 pathStep, DebugTrace debugTrace, boolean lazy,
            PathEndpoints endpoints,  DebugStep parent);

    public abstract boolean isImplicit();


    /**
     * We can visit this match from some parental pathstep when:
     * - this match has a pathspec
     * - the pathspec is not a descendant-or-self spec
     * - the pathspec is not an attribute spec
     * - the pathspec is not the 'root' of an index
     *
     * @param pathStep the step to extend this match with
     * @return true if this match can be extended by a step
     */
    boolean matchesStep(PathStep2 pathStep) {
        // The step argument is not consulted; extendability depends only on the spec. A null spec
        // means the index path is used up, so nothing further can be matched.
        return pathSpec != null && !pathSpec.isDescendantOrSelf() && ! pathSpec.isAttribute() && !pathSpec.isRoot();
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        // Calls index.getName() and index.toString() without a null check, so index must not be
        // null.
        sb.append("index: ").append(index.getName()).append(" - ").append(index.toString()).append("\n");
        sb.append("implicit: ").append(isImplicit()).append("\n");
        sb.append("nameMatchesExactly: ").append(nameMatchesExactly).append("\n");
        sb.append("matchesCompletePath: ").append(matchesCompletePath).append("\n");
        sb.append("slashSlashStep: ").append(slashSlashStep).append("\n");
        sb.append("priority: ").append(priority).append("\n");
        sb.append("initial: ").append(initial).append("\n");
        if (rootSpec != null) sb.append("root: ").append(rootSpec.toString()).append("\n");
        if (pathSpec != null) sb.append("spec: ").append(pathSpec.toString()).append("\n");
        // Recurses through the whole rest of the list, so the output covers every older match, one
        // block per match.
        if (prevMatch != null) sb.append("prev: \n").append(prevMatch.toString());
        return sb.toString();
    }

    /**
     * Describes only this match, not the older matches in the list. Unlike toString, rootSpec is
     * read without a null check, so it must be set here.
     */
    public org.w3c.dom.Element toElement(DomDocument document, String name){
        Element result = document.createElement(name);
        result.setAttribute("namematchesexactly",Boolean.toString(nameMatchesExactly));
        result.setAttribute("matchescompletepath",Boolean.toString(matchesCompletePath));
        result.setAttribute("initial",Boolean.toString(initial));
        result.setAttribute("slashslashstep",Boolean.toString(slashSlashStep));
        result.setAttribute("priority",Integer.toString(priority));
        result.setAttribute("indexname",index.getName());
        Element root = document.createElement("root");
        result.appendChild(root);
        root.setTextContent(rootSpec.toString());
        // The spec element is left out once the index path is used up.
        if (pathSpec != null) {
            Element spec = document.createElement("spec");
            result.appendChild(spec);
            spec.setTextContent(pathSpec.toString());
        }
        return result;
    }
}
