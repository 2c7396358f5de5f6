package com.minetra.core.index;

import javax.xml.namespace.QName;

/**
 * Class that represents an Xpath specification: an alternating sequence of
 * names and separators, like /library/book/author.
 * The path spec is stored as a tree.
 * The firstchild reference represents the value part of the tree (the result)
 * and the nextsibling reference forms the step part of future tree-nodes.
 * In the above example, the tree will be: library( book( author)).
 * NOTE: the uri can only be nonnull for nodes representing element/attribute values or
 * for nodes representing attributes in the step axis (i.e. parentStep == null || descendant)
 */
public final class PathSpec extends PathNode<PathSpec> {

    /**
     * The default factory. The of method and the two-argument create use it, so the trees they
     * parse contain only PathSpec nodes.
     */
    public static final PathNodeFactory<PathSpec> FACTORY = new PathNodeFactory<PathSpec>() {
        @Override
        public PathSpec create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, PathSpec firstChildValue, PathSpec nextSiblingValue, PathSpec firstChildStep, PathSpec nextSiblingStep, int type, String uri, String localname, int cardinality, FTSpecBase fullTextInfo) {
            return new PathSpec(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname, cardinality, fullTextInfo);
        }
    };

    /**
     * Private, so nodes are created only through FACTORY.
     */
    private PathSpec(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata,
                     PathSpec firstChildValue,
                     PathSpec nextSiblingValue,
                     PathSpec firstChildStep,
                     PathSpec nextSiblingStep,
                     int type, String uri, String localname, int cardinality, FTSpecBase fullTextInfo) {
        super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname, cardinality, fullTextInfo);
    }

    /**
     * Parses a path for a non-subpath index.
     */
    public static PathSpec of(String path) {
        return create(path, false);
    }

    public static PathSpec create(String path, boolean isSubPathIndex) {
        return new IndexPathParser<>(path, isSubPathIndex, FACTORY).parse();
    }

    /**
     * The same parser with a caller-supplied factory, so other PathNode subtypes can reuse the
     * grammar.
     */
    public static <T extends PathNode<T>> T create(String path, boolean isSubPathIndex, PathNodeFactory<T> factory) {
        return new IndexPathParser<>(path, isSubPathIndex, factory).parse();
    }

    /**
     * This override and the ones below only delegate to PathNode; they add no behaviour and exist
     * to expose the methods on PathSpec.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void setFullTextInfo(FTSpecBase fullTextInfo) {
        super.setFullTextInfo(fullTextInfo);
    }

    @Override
    public FTSpecBase getFullTextInfo() {
        return super.getFullTextInfo();
    }

    @Override
    public boolean hasFullText() {
        return super.hasFullText();
    }

    @Override
    public boolean hasFullTextInSubtree() {
        return super.hasFullTextInSubtree();
    }

    @Override
    public boolean matchesName(QName name) {
        return super.matchesName(name);
    }

    @Override
    public String getLocalName() {
        return super.getLocalName();
    }

    @Override
    public String getUri() {
        return super.getUri();
    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public boolean isMetadata() {
        return super.isMetadata();
    }

    @Override
    public boolean isAttribute() {
        return super.isAttribute();
    }

    @Override
    public boolean isSelfAxis() {
        return super.isSelfAxis();
    }

    @Override
    public boolean isDescendant() {
        return super.isDescendant();
    }

    /**
     * The self-type hook that PathNode's generic helpers need. A PathSpec is already its own T, so
     * no conversion is needed.
     */
    @Override
    PathSpec asSelf() {
        return asPathSpec();
    }

    PathSpec asPathSpec() {
        return this;
    }
}
