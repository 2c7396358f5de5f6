/*
 * Lists version data of versioned library children as strings. VersionIterator evaluates the
 * source expression when it is built. If a second argument is present, it reads that argument once
 * and picks a mode: all version ids of all branches, branch ids, the versions of one branch, or
 * the labels of one version. nextItem walks the source lazily. advance builds the whole string
 * list for the next node that yields anything, and nextItem hands those strings out before moving
 * on. Results for different nodes follow one another in source order.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Lists version information for each versioned library child in the first argument. The optional
 * second argument selects what is listed.
 */
public class VersionIdsFunction extends LazyArgsFunction {

    private static class VersionIterator extends ResultSequence {

        /**
         * Both argument expressions are evaluated here. A missing or unreadable selector therefore
         * fails when the function result is created, before any item is requested.
         */
        VersionIterator(ExprInfo info, QueryContext2 context, XQueryExpr[] args) {
            super(info, context);
            mode = -1;
            sourceExpr = args[0];
            // args holds one or two entries, as acceptsArgCount allows. The selector expression is
            // kept only when there are two.
            if (args.length == 2)
                versionIdExpr = args[1];
            source = sourceExpr.evaluate(context, true);
            // Without a second argument the mode stays MODE_VERSIONS, which lists all version ids
            // of every branch.
            mode = MODE_VERSIONS;
            if (versionIdExpr != null) {
                versionIdSeq = versionIdExpr.evaluate(context, true);
                XQueryValue value = versionIdSeq.getSingleItem();
                // An empty selector is an error, not a request for the default mode.
                if (value == null)
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "no version id in minetra:version call");
                versionId = value.asString();
                if (versionId == null)
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "incorrect version id in minetra:version call");
                // parseMode reads versionId, so it runs only after the checks above have set it.
                mode = parseMode();
            }
        }

        // "1" lists branch ids, an id with an odd number of parts is a branch, otherwise a version
        private short parseMode() {
            short act;
            // Worked cases: "1" gives MODE_BRANCHES. "1.1.1" has three parts and gives
            // MODE_BRANCH_VERSIONS, the versions on that branch. "1.2" has two parts and gives
            // MODE_LABELS, the labels of that version. The returned values 1..3 match the MODE_
            // constants.
            if (versionId.equals("1")) {
                // "1" is caught first: it has one part, and an odd count would otherwise select
                // MODE_BRANCH_VERSIONS.
                act = MODE_BRANCHES;
            } else {
                StringTokenizer tokens = new StringTokenizer(versionId, ".");
                if ((tokens.countTokens() & 1) == 1)
                    act = MODE_BRANCH_VERSIONS;
                else
                    act = MODE_LABELS;
            }
            return act;
        }

        @Override
        public XQueryValue nextItem() {
            // pending holds the strings for the current document. After advance returns true it is
            // non-empty, so the recursive call goes only one level deep.
            if (pending != null && pending.hasNext())
                return new StringValue(pending.next());
            // A false return means the source is exhausted, and null ends the sequence for good.
            if (advance())
                return nextItem();
            else
                return null;
        }

        private boolean advance() {
            // The loop runs until one node yields at least one string or the source ends. Nodes
            // with no output therefore never produce an empty step.
            do {
                // Items that are not library children, have no version, or give no results are
                // skipped without output.
                XQueryValue value = source.nextItem();
                if (value == null)
                    return false;
                // Non-node items and nodes of other kinds are passed over rather than rejected.
                if (value.isNode() && (value.getDomNode() instanceof MinetraLibraryChildIf)) {
                    MinetraLibraryChildIf doc = (MinetraLibraryChildIf) value.getDomNode();
                    if (doc.getMinetraVersion() != null) {
                        MinetraVersionSpaceIf versionSpace = doc.getMinetraVersion().getVersionSpace();
                        // A fresh list is made for each node, so duplicates are removed only
                        // within one node's results.
                        ArrayList<String> nextResults = new ArrayList<String>();
                        if (mode == MODE_LABELS) {
                            // An unknown version id gives no labels, so that document contributes
                            // nothing.
                            MinetraVersionIf version = versionSpace.getVersionById(versionId);
                            if (version != null) {
                                Iterator<String> labels = version.getLabels();
                                while (labels.hasNext())
                                    nextResults.add(labels.next());
                            }
                        } else {
                            // The branch modes walk every branch of the version space, in the
                            // order getBranches gives them.
                            Iterator<? extends MinetraBranchIf> branches = versionSpace.getBranches();
                            while (branches.hasNext()) {
                                MinetraBranchIf branch = branches.next();
                                switch (mode) {
                                    case MODE_VERSIONS:
                                        addBranchVersionIds(nextResults, branch);
                                        break;

                                    case MODE_BRANCHES:
                                        // In this mode each branch id is added as it is, with no
                                        // duplicate check.
                                        nextResults.add(branch.getId());
                                        break;

                                    case MODE_BRANCH_VERSIONS:
                                        // Compared against the full branch id string, so the
                                        // selector must match it exactly.
                                        if (branch.getId().equals(versionId))
                                            addBranchVersionIds(nextResults, branch);
                                        break;
                                }
                            }
                        }
                        // An empty list leaves pending unchanged, and the loop reads the next
                        // source item.
                        if (nextResults.size() > 0) {
                            pending = nextResults.iterator();
                            return true;
                        }
                    }
                }
            } while (true);
        }

        private void addBranchVersionIds(ArrayList<String> ids, MinetraBranchIf branch) {
            // Version ids are appended in branch order, each checked against the list so far. For
            // example, two branches listing a, b and b, c give a, b, c.
            Iterator<? extends MinetraVersionIf> bVersions = branch.getVersions();
            while (bVersions.hasNext()) {
                MinetraVersionIf v = bVersions.next();
                String v_id = v.getId();
                // A version reachable from several branches is listed once per document.
                // Duplicates across documents remain.
                if (!ids.contains(v_id))
                    ids.add(v_id);
            }
        }

        @Override
        public int getFlags() {
            return 0;
        }

        private final XQueryExpr sourceExpr;

        /**
         * Stays null when the function is called with one argument.
         */
        private XQueryExpr versionIdExpr;
        private final ResultSequence source;
        private ResultSequence versionIdSeq;
        private String versionId;
        /**
         * Holds one of the MODE_ constants once the constructor has finished.
         */
        private short mode;
        private static final short MODE_VERSIONS = 0;
        private static final short MODE_BRANCHES = 1;
        private static final short MODE_BRANCH_VERSIONS = 2;
        private static final short MODE_LABELS = 3;
        /**
         * The strings still to be returned for the current node. It is null until the first
         * successful advance.
         */
        private Iterator<String> pending;

    }

    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
        // Each call builds a new iterator, which evaluates its arguments right away.
        return new VersionIterator(info, context, args);
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        // One argument lists all version ids, and a second argument selects the mode.
        return argc == 1 || argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        if (argc == 1)
            return new SequenceType[]{SequenceType.nodeType((short) 9, (short) 1)};
        else
            return new SequenceType[]{
                    SequenceType.nodeType((short) 9, (short) 1),
                    SequenceType.ATOMIC_318
            };
    }

    @Override
    public boolean isUpdating() {
        // The call only reads version spaces, so it is not an updating expression.
        return false;
    }
}
