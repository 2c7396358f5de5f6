/*
 * Base for lazily evaluated query functions that list stored items within a date range. A subclass
 * supplies the range through dateRange, which evaluate calls before touching the path argument.
 * evaluate then checks that the first argument atomizes to a string, resolves it as a path, and
 * walks the resolved tree with a NodeTreeIterator that includes blobs when RETURN_BLOBS is set.
 * RangeFilteredVersions filters that walk: unversioned or non-queryable items pass through
 * unchanged, while a versioned document is replaced by those versions on its branch whose lifetime
 * overlaps the range.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ComparableRange;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.DateRangePathExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.NodeTreeIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.seq.Doc;
import com.minetra.xquery.parser.Settings;

import java.util.Date;

public abstract class VersionedFunction extends com.minetra.xquery.functions.LazyArgsFunction {

    public abstract ComparableRange<Date> dateRange(ExprInfo info, QueryContext2 context, XQueryExpr[] args);

    @Override
    public ResultSequence evaluate(final ExprInfo info, final QueryContext2 context, final boolean ordered, final XQueryExpr[] args) {
        final ComparableRange<Date> range = dateRange(info, context, args);

        // Placeholders in the type error message are filled with the parameter number 1 and the
        // function's name.
        final ResultSequence res = args[0].evaluate(context, ordered).atomize()
                .checkTypeWithArgs(info, "Illegal type in parameter {0} to {1}", new Object[]{1, info.getFunctionQName()},
                                   SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), true);
        // Only the first item of the checked sequence is used as the path.
        final XQueryValue path = res.nextItem();
        final com.minetra.dom.DomBasicLibraryChild collection = Doc.resolvePath(path.toString(), context, info);

        final boolean returnBlobs = info.getSettings().getBoolean(context, Settings.Type.RETURN_BLOBS);

        return new RangeFilteredVersions(info, context, new NodeTreeIterator(info, context, ordered, returnBlobs, collection), range);
    }

    /**
     * Iterates the roots; versioned documents are replaced by those versions on their branch
     * whose lifetime overlaps the range.
     */
    public static class RangeFilteredVersions extends ResultSequence {
        private final NodeTreeIterator roots;
        /**
         * Remaining versions of the current document's branch; null before the first versioned
         * document and after an unversioned one.
         */
        private IterableIterator<? extends MinetraVersionIf> versions;
        private final ComparableRange<Date> range;

        public RangeFilteredVersions(ExprInfo info, QueryContext2 context, NodeTreeIterator rootsResult, ComparableRange<Date> range) {
            super(info, context);
            roots = rootsResult;
            this.range = range;
        }

        @Override
        public Iterable<? extends XQueryValue> getItemIterable() {
            // On this path every DomBasicLibraryChild is wrapped in a DateRangePathExpr carrying the range,
            // and other values pass through unchanged. Returns null when the roots offer no item
            // iterable.
            Iterable<? extends XQueryValue> libraryValue = roots.getItemIterable();
            if (libraryValue != null) {
                // Iterables.transform is lazy, so each item is wrapped only when the caller
                // reaches it.
                return Iterables.transform(libraryValue, new Function<XQueryValue, XQueryValue>() {
                    public XQueryValue wrapNode(final XQueryValue from) {
                        if (from instanceof DomBasicLibraryChild) {
                            return new DateRangePathExpr((DomBasicLibraryChild) from, range);
                        } else {
                            return from;
                        }
                    }

                    @Override
                    public XQueryValue apply(XQueryValue value) {
                        return wrapNode(value);
                    }
                });
            } else {
                return null;
            }
        }


        /**
         * Takes the next version from the current list. Once that list is exhausted, loadVersions
         * advances the roots to the next versioned document, looping until a version is found or
         * the roots run out, which gives null.
         */
        public MinetraVersionIf nextVersion() {
            do {
                if (versions != null && versions.hasNext()) {
                    return versions.next();
                } else {
                    versions = loadVersions();
                }
            } while (versions != null);
            return null;
        }


        /**
         * Consumes roots until one is a library child with a version and returns every version in
         * its version space, not only one branch; roots passed over are not revisited.
         */
        private IterableIterator<? extends MinetraVersionIf> loadVersions() {
            XQueryValue next = roots.nextItem();
            while (next != null) {
                if (next.isNode() && next.getDomNode() instanceof MinetraLibraryChildIf) {
                    final MinetraLibraryChildIf doc = (MinetraLibraryChildIf) next.getDomNode();
                    final MinetraVersionIf someVersion = doc.getMinetraVersion();
                    if (someVersion != null) {
                        return someVersion.getVersionSpace().getVersions();
                    }
                }
                next = roots.nextItem();
            }
            return null;
        }

        @Override
        public XQueryValue nextItem() {
            boolean candidateFound = false;
            XQueryValue candidate = null;
            while (!candidateFound) {
                if (versions != null && versions.hasNext()) {
                    MinetraVersionIf nextVersion;
                    boolean matches = false;
                    // Scans forward until a version overlaps the range or the branch's last
                    // version has been tested. Because the loop only steps while
                    // versions.hasNext() holds, nextVersion() here just takes versions.next().
                    // With branch versions v1, v2, v3 and only v2 in range, v2 is returned and the
                    // next call resumes at v3.
                    for (nextVersion = versions.next();
                         nextVersion != null && !(matches = inRange(nextVersion)) && versions.hasNext();
                         nextVersion = nextVersion()) {/*nop*/}
                    if (matches) {
                        candidate = (XQueryValue) nextVersion.getAsLibraryChild();
                        candidateFound = true;
                    }
                }
                // Reached when no branch is in progress or it ended without a match, so the next
                // root is fetched.
                if (!candidateFound) {
                    final XQueryValue next = roots.nextItem();
                    if (next == null) {
                        candidateFound = true;
                        candidate = null;
                    } else if (next.isNode() && next.getDomNode() instanceof MinetraLibraryChildIf) {
                        final MinetraLibraryChildIf doc = (MinetraLibraryChildIf) next.getDomNode();
                        final MinetraVersionIf someVersion = doc.getMinetraVersion();
                        // Unversioned or non-queryable documents are returned as they are,
                        // whatever the range.
                        if (someVersion == null || !someVersion.isQueryable()) {
                            versions = null;
                            candidateFound = true;
                            candidate = next;
                        } else {
                            // The versioned document itself is not returned; its branch versions
                            // are scanned on the next pass of the loop.
                            versions = someVersion.getBranch().getVersions(true);
                        }
                    }
                }
            }
            return candidate;
        }

        /**
         * A version's lifetime runs from its own date to DeletedVersion.endDate of the first
         * following version on the same branch, or of the largest possible Date when there is
         * none. For example, a version dated t1 followed on its branch by one dated t2 covers t1
         * to endDate(t2), and it matches when that span overlaps the requested range.
         */
        private boolean inRange(final MinetraVersionIf version) {
            final IterableIterator<? extends MinetraVersionIf> nextVersions = version.getNextVersions();
            MinetraVersionIf nextVersionOnBranch = null;
            for (MinetraVersionIf nextVersion : nextVersions) {
                if (nextVersion.getBranch().equals(version.getBranch())) {
                    nextVersionOnBranch = nextVersion;
                    break;
                }
            }
            ComparableRange<Date> versionRange =
                    new ComparableRange<Date>(version.getDate(), DeletedVersion.endDate(nextVersionOnBranch == null ? new Date(Long.MAX_VALUE) : nextVersionOnBranch.getDate()));
            return range.overlaps(versionRange);
        }

        @Override
        public int getFlags() {
            return 7;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 1);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    /**
     * Evaluates the expression and takes its single item; when there is none, XPTY0004 is raised
     * naming the description and the function.
     */
    protected AbstractDateTime timeArgument(final ExprInfo info, final QueryContext2 context, final String description, final XQueryExpr expr) {
        final ResultSequence result = expr.evaluate(context, true);
        XQueryValue value = result.getSingleItem();
        if (value == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "no " + description + " in "+info.getFunctionQName()+" call");
        } else if (!value.isEmpty()) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "" + description + " in "+info.getFunctionQName()+" is not a proper date or dateTime");
        } else {
            return value.toAbstractDateTime();
        }


    }
}
