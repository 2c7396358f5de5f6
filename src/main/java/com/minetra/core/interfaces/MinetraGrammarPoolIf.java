/*
 * Grammars are cached as arrays under a type string, fetched by type or by one description, and
 * removed one at a time or all together with clear.
 */
package com.minetra.core.interfaces;

import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * A pool of parsed grammars (XML Schema and DTD) that parsers of a database share.
 */
public interface MinetraGrammarPoolIf {

    void cacheGrammars(String grammarType, Grammar[] grammars);

    Grammar[] retrieveGrammarSet(String grammarType);

    Grammar retrieveGrammar(XMLGrammarDescription desc);

    void removeGrammar(XMLGrammarDescription desc);

    void clear();
}
