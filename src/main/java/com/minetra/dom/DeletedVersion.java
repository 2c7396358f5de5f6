/*
 * Holds one version's number, its start date and the start date of the version after it, and turns
 * these into date ranges. Each range includes both ends and stops one millisecond before the
 * following version begins. A missing following version yields an end of Long.MAX_VALUE, which
 * endDate passes through unchanged, so the range stays open. appliesTo works on version numbers
 * only, against a node's first and last roots.
 */
package com.minetra.dom;

import com.minetra.util.ComparableRange;

import java.util.Date;

/**
 * The root of one version of a document whose nodes are shared by several versions: a
 * VersionedNode stands in the versions from its first root to its last root, and the index code
 * turns these roots into the date range of an index entry (DateRangeMatcher).
 * <p>
 * A document of this DOM is versioned as a whole (com.minetra.versioning): each version stands
 * on its own and no node is shared by several versions (DomNode.isVersionedNode), so no node
 * hands out a root and a library child has no root of its own (DomBasicLibraryChild.getVersion).
 */
public final class DeletedVersion {
    /**
     * The position of this version in the sequence; appliesTo compares it with the numbers of a
     * node's first and last roots and never looks at dates.
     */
    private final int versionNumber;
    /**
     * Start date of this version; rangeTo and rangeThrough use it as the inclusive start, and
     * hasRangeUntil compares it with another root's date.
     */
    private final Date date;
    /**
     * Start of the following version, read only by rangeThrough; null marks the newest version and
     * makes that range open.
     */
    private final Date nextDate;

    /**
     * @param versionNumber the number of the version, in the order of the versions
     * @param date the date of the version
     * @param nextDate the date of the version after it, or null for the newest version
     */
    public DeletedVersion(int versionNumber, Date date, Date nextDate) {
        this.versionNumber = versionNumber;
        this.date = date;
        this.nextDate = nextDate;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    /**
     * The last moment of a version that the version of the given date follows: the millisecond
     * before it. Long.MAX_VALUE stays, so an open end stays open.
     */
    public static Date endDate(Date nextVersionDate) {
        // Example: a next date at time 5000 gives an end date of 4999, so the range stops just
        // before the next version begins; Long.MAX_VALUE is returned as the same object, because
        // subtracting from it would turn an open end into a finite one.
        long time = nextVersionDate.getTime();
        return time == Long.MAX_VALUE ? nextVersionDate : new Date(time - 1);
    }

    /**
     * Whether this root is one of the node's roots: from its first root up to its last one (no
     * last root: up to the newest version).
     */
    public boolean appliesTo(VersionedNode node) {
        // A node whose first root is null is never covered, so the answer is false for it; DomNode
        // returns null from both getFirstRoot and getLastRoot.
        DeletedVersion first = node.getFirstRoot();
        DeletedVersion last = node.getLastRoot();
        return first != null && first.versionNumber <= versionNumber
            && (last == null || versionNumber <= last.versionNumber);
    }

    /**
     * Whether the range from this root up to (not through) the given root holds a moment; with
     * no end root it runs on to the newest version.
     */
    public boolean hasRangeUntil(DeletedVersion end) {
        // Equal dates give false, since two roots with the same date span no moment between them;
        // a null end always gives true.
        return end == null || date.before(end.date);
    }

    /**
     * The dates from this version up to the version end (exclusive); open when end is null.
     */
    public ComparableRange<Date> rangeTo(DeletedVersion end) {
        // With end null the end becomes Long.MAX_VALUE and the range stays open; for an end root
        // starting at 5000 the range ends at 4999.
        return new ComparableRange<Date>(date, endDate(end == null ? new Date(Long.MAX_VALUE) : end.date));
    }

    /**
     * The dates from this version through the version end, up to the version after it.
     */
    public ComparableRange<Date> rangeThrough(DeletedVersion end) {
        // end must not be null, since its nextDate is read; when end is the newest version its
        // nextDate is null and the range is open, otherwise it stops one millisecond before the
        // version after end.
        return new ComparableRange<Date>(date, endDate(end.nextDate == null ? new Date(Long.MAX_VALUE) : end.nextDate));
    }
}
