package com.minetra.core.index;

/**
 * Encapsulates the construction of some {@link PathNode} sub-type.
 * Note that this class uses a rather complex generic constraint intended to ensure a consistent 'self'-type,
 * as the returned instance depends on the {@link PathNode} subtype for which this factory is created.
 */
public interface PathNodeFactory<T extends PathNode<T>> {
    /**
     * The arguments map one-to-one onto the PathNode constructor. The parser and the persistent
     * loader build every node through this method, so each subtype gets its own node class.
     */
    T create(boolean descendant,
              boolean selfaxis,
              boolean attribute,
              boolean metadata,
              T firstChildValue,
              T nextSiblingValue,
              T firstChildStep,
              T nextSiblingStep,
              int type,
              String uri,
              String localname,
              int cardinality,
              FTSpecBase fullTextInfo);
}
