/*
 * Decides which date ranges of a versioned node reach an index change listener. The static helpers
 * test a node's validity interval against a query range and step a version date back by one. Each
 * VersionedAction subclass reads the node's first and last DeletedVersion roots and builds ranges
 * from them. It then routes every change through applyIfVisible, which on an unversioned index
 * passes on only ranges ending at Long.MAX_VALUE.
 */
package com.minetra.core.index;

import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomNode;
import com.minetra.dom.VersionedNode;
import com.minetra.util.ComparableRange;

import java.util.Date;

public final class DateRangeMatcher {
	/**
	 * Range covering all dates.
	 */
    public static final ComparableRange<Date> FULL_RANGE = new ComparableRange<>(new Date(0), new Date(Long.MAX_VALUE));

    private DateRangeMatcher() {}

    /**
     * Without version info every node matches. With no query range, only nodes whose end date is
     * Long.MAX_VALUE match. Otherwise the test is an inclusive overlap: range 100..200 matches
     * 150..MAX and 50..100, but not 10..99.
     */
    public static boolean matchesDateRange(boolean hasVersionInfo, ComparableRange<Date> dateRange, long curStartDate, long curEndDate) {
        if (!hasVersionInfo) {
            return true;
        }
        return dateRange == null
                ? curEndDate == Long.MAX_VALUE
                : curStartDate <= dateRange.getEnd().getTime() && curEndDate >= dateRange.getBegin().getTime();
    }

    public static boolean isCurrent(DomNode node) {
        return node.isCurrent();
    }

    /**
     * Long.MAX_VALUE marks an open end and is returned unchanged; any other date moves back by
     * one, e.g. 1000 becomes 999, so the result ends just before the given version date.
     */
    public static long previousDate(long lastVersionDate) {
        long endDate = lastVersionDate;
        if (lastVersionDate != Long.MAX_VALUE) {
            endDate = lastVersionDate - 1;
        }
        return endDate;
    }

    public static abstract class VersionedAction implements IndexChangeDispatcher {
        private final boolean isVersioned;

        public VersionedAction(boolean versionedIndex) {
            this.isVersioned = versionedIndex;
        }

        /**
         * The listener gets the change as given. When the index is not versioned, a range ending
         * before Long.MAX_VALUE is dropped silently, while FULL_RANGE always passes because its
         * end is Long.MAX_VALUE.
         */
        protected void applyIfVisible(IndexChangeListener action, ChangeType change, ComparableRange<Date> range) {
            if (isVersioned) {
                action.onChange(change, range);
            } else {
                if (range.getEnd().getTime() == Long.MAX_VALUE) {
                    action.onChange(change, range);
                }
            }
        }
    }

    /**
     * Forwards the caller's change type. A visible node without a first root is reported over
     * FULL_RANGE only if private; with a first root, first..last is reported only if the root
     * applies to the node and hasRangeUntil(last) holds. An invisible node is always reported over
     * FULL_RANGE.
     */
    public static class ElementChangeHandler extends VersionedAction {
        public ElementChangeHandler(boolean versionedIndex) {
            super(versionedIndex);
        }

        @Override
        public void dispatchChange(VersionedNode elem, ChangeType change, IndexChangeListener action) {
            if (elem.isVisible()) {
                DeletedVersion first = elem.getFirstRoot();
                if (first == null) {
                    if (elem.isPrivate()) {
                        applyIfVisible(action, change, FULL_RANGE);
                    }
                } else if (first.appliesTo(elem)) {
                    DeletedVersion last = elem.getLastRoot();
                    if (first.hasRangeUntil(last)) {
                        ComparableRange<Date> range = first.rangeTo(last);
                        applyIfVisible(action, change, range);
                    }
                }
            } else {
                applyIfVisible(action, change, FULL_RANGE);
            }
        }
    }

    /**
     * Same decision tree as ElementChangeHandler, but the change argument is ignored and ADD is
     * always sent.
     */
    public static class AddChangeHandler extends VersionedAction {
        public AddChangeHandler(boolean versionedIndex) {
            super(versionedIndex);
        }

        @Override
        public void dispatchChange(VersionedNode elem, ChangeType change, IndexChangeListener action) {
            if (elem.isVisible()) {
                DeletedVersion first = elem.getFirstRoot();
                if (first == null) {
                    if (elem.isPrivate()) {
                        applyIfVisible(action, ChangeType.ADD, FULL_RANGE);
                    }
                } else if (first.appliesTo(elem)) {
                    DeletedVersion last = elem.getLastRoot();
                    if (first.hasRangeUntil(last)) {
                        ComparableRange<Date> range = first.rangeTo(last);
                        applyIfVisible(action, ChangeType.ADD, range);
                    }
                }
            } else {
                applyIfVisible(action, ChangeType.ADD, FULL_RANGE);
            }
        }
    }

    /**
     * Ignores the change argument and does nothing without a first root. A private node gets one
     * ADD over rangeTo(null); otherwise, when the last root applies to the node, rangeTo(null) is
     * removed before first..last is added.
     */
    public static class UpdateRangeHandler extends VersionedAction {
        public UpdateRangeHandler(boolean versionedIndex) {
            super(versionedIndex);
        }

        @Override
        public void dispatchChange(VersionedNode elem, ChangeType change, IndexChangeListener action) {
            DeletedVersion first = elem.getFirstRoot();
            if (first != null) {
                if (elem.isPrivate()) {
                    if (first.appliesTo(elem)) {
                        applyIfVisible(action, ChangeType.ADD, first.rangeTo((DeletedVersion) null));
                    }
                } else {
                    DeletedVersion last = elem.getLastRoot();
                    if (last.appliesTo(elem)) {
                        applyIfVisible(action, ChangeType.REMOVE, first.rangeTo((DeletedVersion) null));
                        applyIfVisible(action, ChangeType.ADD, first.rangeTo(last));
                    }
                }
            }
        }

    }

    public static class DeleteVersionHandler extends VersionedAction {
        private final DeletedVersion deletedVersion;

        public DeleteVersionHandler(boolean versionedIndex, DeletedVersion deletedVersion) {
            super(versionedIndex);
            this.deletedVersion = deletedVersion;
        }

        /**
         * Acts only when the last root's version number is strictly below the deleted version's,
         * e.g. last 3 with deleted 5 dispatches, last 5 does not; it then removes
         * rangeThrough(deleted) before adding rangeTo(deleted).
         */
        @Override
        public void dispatchChange(VersionedNode elem, ChangeType change, IndexChangeListener action) {
            DeletedVersion last = elem.getLastRoot();
            DeletedVersion first = elem.getFirstRoot();
            if (last.getVersionNumber() < deletedVersion.getVersionNumber()) {
                applyIfVisible(action, ChangeType.REMOVE, first.rangeThrough(deletedVersion));
                applyIfVisible(action, ChangeType.ADD, first.rangeTo(deletedVersion));
            }
        }
    }

    public static class SingleVersionRemover extends VersionedAction {
        private final DeletedVersion deletedVersion;

        public SingleVersionRemover(boolean versionedIndex, DeletedVersion deletedVersion) {
            super(versionedIndex);
            this.deletedVersion = deletedVersion;
        }

        /**
         * Sends one REMOVE over first.rangeTo(deletedVersion), only for nodes with a first root
         * and a version id of exactly 1; the change argument is ignored.
         */
        @Override
        public void dispatchChange(VersionedNode elem, ChangeType change, IndexChangeListener action) {
            DeletedVersion first = elem.getFirstRoot();
            if (first != null) {
                if (elem.getVersionId() == 1) {
                    applyIfVisible(action, ChangeType.REMOVE, first.rangeTo(deletedVersion));
                }
            }
        }

    }

}
