package com.minetra.index.interfaces;

import javax.xml.namespace.QName;

public interface PathStep {

    /**
     * @return Qualified name of the node, attribute or element
     */
    QName getQName();

    /**
     * @return Path node type
     */
    PathNodeType getPathNodeType();

    /**
     * @return Position in context of adjacent nodes
     */
    int getPosition();

    /**
     * toString gives the lowercase axis spelling, such as descendant-or-self, rather than the
     * constant name. valueOf accepts only names like DESCENDANT_OR_SELF, so converting back needs
     * a lookup over values().
     */
    enum PathNodeType {
        CHILD {
            @Override
            public String toString() { return "child"; }
        },
        ATTRIBUTE {
            @Override
            public String toString() { return "attribute"; }
        },
        DESCENDANT {
            @Override
            public String toString() { return "descendant"; }
        },
        DESCENDANT_OR_SELF {
            @Override
            public String toString() { return "descendant-or-self"; }
        }
    }

}
