/*
 * Maps integer axis codes to navigation axes and reports which axes only move down into a node's
 * subtree. ofTypeCode turns a code into an axis, and isDownward classifies the result.
 */
package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;

enum Axis {
    CHILD, DESCENDANT, ATTRIBUTE, SELF, DESCENDANT_OR_SELF, FOLLOWING_SIBLING,
    FOLLOWING, PARENT, ANCESTOR, PRECEDING_SIBLING, PRECEDING, ANCESTOR_OR_SELF;

    /**
     * Each recognised code maps to exactly one axis. Any other code throws an internal exception
     * rather than falling back to a default, so a new code needs its own case.
     */
    static Axis ofTypeCode(int type) {
        switch (type) {
            // @formatter:off
            case 70: return Axis.DESCENDANT;
            case 37: return Axis.CHILD;
            case 21: return Axis.ATTRIBUTE;
            case 253: return Axis.SELF;
            case 71: return Axis.DESCENDANT_OR_SELF;
            case 116: return Axis.FOLLOWING;
            case 117: return Axis.FOLLOWING_SIBLING;
            case 215: return Axis.PARENT;
            case 7: return Axis.ANCESTOR;
            case 223: return Axis.PRECEDING;
            case 224: return Axis.PRECEDING_SIBLING;
            case 8: return Axis.ANCESTOR_OR_SELF;
            // @formatter:on
            default:
                throw new MinetraXQueryInternalException("Unexpected axis type " + type);
        }

    }

    /**
     * Only CHILD, DESCENDANT and DESCENDANT_OR_SELF count as downward. SELF, ATTRIBUTE and every
     * sideways or upward axis return false.
     */
    boolean isDownward() {
        return this == CHILD || this == DESCENDANT || this == DESCENDANT_OR_SELF;
    }
}
