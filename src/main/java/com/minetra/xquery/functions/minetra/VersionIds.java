package com.minetra.xquery.functions.minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Class implementing the function that lists version ids, branch ids or labels.
 */
public class VersionIds extends DeterministicFunction {
    /*
     * Indicates whether this function is an updating function.
     * @return boolean
     */
    public boolean isUpdating() {
        return false;
    }

    public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        XQueryResult res = new MinetraVersionIdsResult(info, context, args);
        return res;
    }

    /**
     *	Performs sanity check on the number of arguments.
     *	@param nargs The number of arguments to be supplied.
     *	@return true if the number of arguments is allowed
     */
    public boolean checkNargs(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    /**
     * Flattens per-document string lists into one sequence. Each document's list is built in full
     * before its first item is returned.
     */
    private static class MinetraVersionIdsResult extends XQueryResult {
        private final XQueryExpr docListArg;
        /**
         * Optional second argument; it stays null when only one argument is given.
         */
        private XQueryExpr versionIdArg;
        private final XQueryResult docListResult;
        private XQueryResult versionIdResult;
        private String versionId;
        /**
         * Always overwritten in the constructor. It is ACTION_LIST_ALL when there is no id
         * argument.
         */
        private short action = -1;
        private final static short ACTION_LIST_ALL = 0,
        // list the ids of all branches
        ACTION_LIST_BRANCHES = 1,
        // list the version ids of a specific branch
        ACTION_LIST_BRANCH_IDS = 2,
        // list the labels of a specific version
        ACTION_LIST_LABELS = 3;
        private Iterator<String> currentResultIterator;

        MinetraVersionIdsResult(ExprInfo info, XQueryContext context, XQueryExpr[] args) {
            super(info, context);
            docListArg = args[0];
            if (args.length == 2) {
                versionIdArg = args[1];
            }
            docListResult = docListArg.createResult(context, true);
            action = ACTION_LIST_ALL;
            if (versionIdArg != null) {
                versionIdResult = versionIdArg.createResult(context, true);
                // Only the first value of the id argument is used. An empty sequence or a null
                // string raises XPTY0004.
                XQueryValueIf versionIdValue = versionIdResult.getValue();
                if (versionIdValue == null) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "no version id in minetra:version call");
                }
                versionId = versionIdValue.asString();
                if (versionId == null) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "incorrect version id in minetra:version call");
                }
                action = determineAction();
            }
        }

        /**
         * Maps the shape of the id to an action. "1" lists branch ids. An odd number of
         * dot-separated parts, such as "1.2.1" with 3 parts, is a branch id, so its version ids
         * are listed. An even number, such as "1.2" with 2 parts, is a version id, so its labels
         * are listed. Empty parts are ignored, so "1..2" counts as 2.
         */
        private short determineAction() {
            short act;
            if (versionId.equals("1")) {
                // version id 1 denotes the root branch
                act = ACTION_LIST_BRANCHES;
            } else {
                StringTokenizer tokens = new StringTokenizer(versionId, ".");
                if ((tokens.countTokens() & 0x01) == 1) {
                    // an odd number of components denotes a branch id
                    act = ACTION_LIST_BRANCH_IDS;
                } else {
                    act = ACTION_LIST_LABELS;
                }
            }
            return act;
        }

        /**
         *	Returns the next item in the result (or null if there are no more items).
         */
        public XQueryValueIf getNext() {
            // The recursive call follows only after a non-empty list was installed, so it nests at
            // most one level.
            if (currentResultIterator != null && currentResultIterator.hasNext()) {
                return new XQueryStringValue(currentResultIterator.next());
            }
            if (determineCurrentResults()) {
                return getNext();
            }
            return null;
        }

        /**
         * Advances to the next document that yields at least one string. Non-nodes, non-library
         * children, unversioned documents and documents with no matches are skipped. Returns false
         * when the document sequence is exhausted.
         */
        private boolean determineCurrentResults() {
            while (true) {
                XQueryValueIf value = docListResult.getNext();
                if (value == null) {
                    return false;
                }
                if (!value.isNode() || !(value.asNode() instanceof MinetraLibraryChildIf)) {
                    continue;
                }
                MinetraLibraryChildIf doc = (MinetraLibraryChildIf) value.asNode();
                if (doc.getMinetraVersion() == null) {
                    continue;
                }
                MinetraVersionSpaceIf versionSpace = doc.getMinetraVersion().getVersionSpace();
                ArrayList<String> nextResults = new ArrayList<String>();
                if (action == ACTION_LIST_LABELS) {
                    // Labels are looked up by version id only, unlike MinetraVersionBase, which
                    // tries labels first. An unknown id contributes nothing.
                    MinetraVersionIf version = versionSpace.getVersionById(versionId);
                    if (version != null) {
                        Iterator<String> labels = version.getLabels();
                        while (labels.hasNext()) {
                            nextResults.add(labels.next());
                        }
                    }
                } else {
                    Iterator<? extends MinetraBranchIf> branches = versionSpace.getBranches();
                    while (branches.hasNext()) {
                        MinetraBranchIf branch = branches.next();
                        switch (action) {
                        case ACTION_LIST_ALL:
                            // list all
                            addBranchIds(nextResults, branch);
                            break;
                        case ACTION_LIST_BRANCHES:
                            // list branches so remember the branchid
                            nextResults.add(branch.getId());
                            break;
                        case ACTION_LIST_BRANCH_IDS:
                            // add branch ids for a specific branch
                            if (branch.getId().equals(versionId)) {
                                addBranchIds(nextResults, branch);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                if (nextResults.size() > 0) {
                    currentResultIterator = nextResults.iterator();
                    return true;
                }
            }
        }

        /**
         * Appends only ids not already present and keeps first-seen order. The contains check
         * makes this quadratic in the number of versions. Duplicates are removed only within one
         * document's list.
         */
        private void addBranchIds(ArrayList<String> ids, MinetraBranchIf branch) {
            Iterator<? extends MinetraVersionIf> bVersions = branch.getVersions();
            while (bVersions.hasNext()) {
                String id = bVersions.next().getId();
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }

        /**
         *	Gets the properties of this result. The properties should be
         *	the bitwise or of the constants in XQueryResult.
         */
        public int getProperties() {
            return 0;
        }
    }

    /**
     *	Returns the type of the value returned by this expression.
     */
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 1);
    }
}
