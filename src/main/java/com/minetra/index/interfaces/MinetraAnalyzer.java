/*
 * Defines the hook a full-text index calls to tokenize whole nodes; the enum tells the analyzer
 * which side of an update it is producing tokens for.
 */
package com.minetra.index.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import org.apache.lucene.analysis.TokenStream;

/**
 * An analyzer that tokenizes a whole node rather than a text. A full-text index whose analyzer
 * implements this interface asks it for the tokens of each node added to or removed from the
 * index.
 */
public interface MinetraAnalyzer {

    /**
     * The change a token stream is asked for. When a descendant of an indexed node is added or
     * removed, the node is tokenized twice: once without the descendant (the REMOVE_PHASE, taking
     * out the old tokens) and once with it (the ADD_PHASE), or the other way round.
     */
    enum Operation {
        /**
         * ADD and REMOVE concern the node itself entering or leaving the index. The other four
         * pair a descendant's addition or removal with the phase being tokenized; for example,
         * ADD_DESCENDANT_REMOVE_PHASE asks for the old tokens to take out when a descendant is
         * added.
         */
        ADD,
        REMOVE,
        ADD_DESCENDANT_ADD_PHASE,
        ADD_DESCENDANT_REMOVE_PHASE,
        REMOVE_DESCENDANT_ADD_PHASE,
        REMOVE_DESCENDANT_REMOVE_PHASE
    }

    /**
     * Returns the tokens of a node.
     *
     * @param fieldName   the field name, may be null
     * @param node        the indexed node
     * @param updatedNode the descendant of node that is added or removed, or null
     * @param index       the index the tokens are for
     * @param operation   the change the tokens are for
     * @return the token stream
     */
    TokenStream tokenStreamFromNode(String fieldName, MinetraNodeIf node, MinetraNodeIf updatedNode, MinetraIndexIf index,
            Operation operation);
}
