/*
 * Adds createPISpec as a second name for PathNodeFactory.create: an implementation supplies only
 * create, and PISpecNode.load calls createPISpec with the same thirteen arguments.
 */
package com.minetra.core.index;

/**
 * Creates the nodes of a path index specification of one {@link PISpecBase} sub-type: the index
 * path parser and the stored spec list build every node through it.
 *
 * @param <T> the node type created
 */
public interface PISpecFactory<T extends PISpecBase<T>> extends PathNodeFactory<T> {

    /**
     * Delegates unchanged, so overriding create alone decides what this returns.
     */
    default T createPISpec(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata,
            T firstChildValue, T nextSiblingValue, T firstChildStep, T nextSiblingStep, int type, String uri,
            String localname, int cardinality, FTSpecBase fullTextInfo) {
        return create(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep,
                nextSiblingStep, type, uri, localname, cardinality, fullTextInfo);
    }
}
