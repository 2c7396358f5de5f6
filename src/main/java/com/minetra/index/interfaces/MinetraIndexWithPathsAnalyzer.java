/*
 * Turns a node, taken relative to a root node and an index, into element entries. Each entry pairs
 * a path of steps with the element's text and the tokens produced from that text.
 */
package com.minetra.index.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface MinetraIndexWithPathsAnalyzer {

    Collection<ElementEntry> tokensFromNode(String message, MinetraNodeIf minetraDOMNodeIf, MinetraNodeIf root, MinetraIndexIf index, MinetraAnalyzer.Operation operation);

    interface TextToken extends Serializable {

        String getToken();

        int getPosition();

        int getActualPosition();
    }

    interface ElementEntry {
        List<PathStep> getPath();

        String getText();

        Collection<TextToken> getTokens();
    }
}
