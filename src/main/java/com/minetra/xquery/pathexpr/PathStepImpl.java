/*
 * Immutable value for one path step. A step with no position stores -1, and equals and hashCode
 * use the same three fields, so equal steps hash alike.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.PathStep;

import javax.xml.namespace.QName;

/**
 * A step of an index or sub-path: a name, an axis and an optional position (-1 for none). Steps
 * with the same name, axis and position are equal.
 */
public final class PathStepImpl implements PathStep {
    private final QName qname;
    private final PathNodeType pathNodeType;
    private final int position;

    public PathStepImpl(QName qname, PathNodeType pathNodeType) {
        // -1 stands for "no position".
        this(qname, pathNodeType, -1);
    }

    public PathStepImpl(QName qname, PathNodeType pathNodeType, int position) {
        this.qname = qname;
        this.pathNodeType = pathNodeType;
        this.position = position;
    }

    @Override
    public QName getQName() {
        return qname;
    }

    @Override
    public PathNodeType getPathNodeType() {
        return pathNodeType;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int hashCode() {
        // Example: two steps with the same name and axis, positions -1 and 2, differ by 3 in hash;
        // a null name or type contributes 0.
        return (qname == null ? 0 : qname.hashCode()) * 31 + (pathNodeType == null ? 0 : pathNodeType.hashCode()) * 7 + position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PathStepImpl)) {
            return false;
        }
        PathStepImpl other = (PathStepImpl) o;
        // The node type is compared by reference, and positions must be equal, so a step with
        // position 2 and one without a position are different.
        return position == other.position && pathNodeType == other.pathNodeType
                && (qname == null ? other.qname == null : qname.equals(other.qname));
    }
}
