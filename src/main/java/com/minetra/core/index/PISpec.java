/*
 * Binds the generic spec code of PISpecBase to one concrete node type. The constructor is private,
 * so every PISpec is made by FACTORY, and valueOf hands FACTORY to PathSpec.create with false for
 * the sub-path flag. asSelf returns this, which gives the generic base code the concrete type.
 */
package com.minetra.core.index;

/**
 * The specification of a path index: the index path parsed into a tree of steps and values (see
 * {@link PathNode}), for example "/library/book[author + title&lt;STRING&gt;]".
 */
public final class PISpec extends PISpecBase<PISpec> {

    /**
     * Creates plain PISpec nodes; {@link #valueOf(String)} and the stored spec lists use it.
     */
    public static final PISpecFactory<PISpec> FACTORY = new PISpecFactory<PISpec>() {
        // Passes all thirteen arguments, in the same order, to the private constructor.
        @Override
        public PISpec create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata,
                PISpec firstChildValue, PISpec nextSiblingValue, PISpec firstChildStep, PISpec nextSiblingStep,
                int type, String uri, String localname, int cardinality, FTSpecBase fullTextInfo) {
            return new PISpec(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue,
                    firstChildStep, nextSiblingStep, type, uri, localname, cardinality, fullTextInfo);
        }
    };

    private PISpec(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, PISpec firstChildValue,
            PISpec nextSiblingValue, PISpec firstChildStep, PISpec nextSiblingStep, int type, String uri,
            String localname, int cardinality, FTSpecBase fullTextInfo) {
        super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep,
                nextSiblingStep, type, uri, localname, cardinality, fullTextInfo);
    }

    /**
     * Parses the path of a path index (not of a sub-path).
     */
    public static PISpec valueOf(String path) {
        return PathSpec.create(path, false, FACTORY);
    }

    @Override
    PISpec asSelf() {
        return this;
    }
}
