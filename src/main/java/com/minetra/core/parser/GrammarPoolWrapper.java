/*
 * Presents a schema grammar pool and a DTD cache as one Minetra grammar pool. Caching, lookup and
 * removal go only to the schema pool, while clear empties both.
 */
package com.minetra.core.parser;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.dom.storage.SchemaCache;
import com.minetra.error.Assert;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * A GrammarPool wrapper class for a common schema pool and DTD pool.
 */
public class GrammarPoolWrapper implements MinetraGrammarPoolIf {

    private final SchemaGrammarPool grammarPool;

    private final SchemaCache dtdPool;

    public GrammarPoolWrapper(final SchemaGrammarPool grammarPoolIn, 
            final SchemaCache dtdPoolIn) {
        this.grammarPool = grammarPoolIn;
        this.dtdPool = dtdPoolIn;
    }

    @Override
    public void cacheGrammars(final String gramarType, final Grammar[] grammars) {
        // Grammars of any type are handed to the schema pool; none reach the DTD cache.
        grammarPool.cacheGrammars(gramarType, grammars);
    }

    @Override
    public Grammar[] retrieveGrammarSet(final String grammarType) {
        return grammarPool.retrieveGrammarSet(grammarType);
    }

    @Override
    public Grammar retrieveGrammar(final XMLGrammarDescription desc) {
        // Only XSD descriptions are accepted; any other kind fails the assertion before the schema
        // pool is asked.
        Assert.isTrue(desc instanceof XSDDescription, 100, 
                "Description must be an instance of " + 
                "org.apache.xerces.impl.xs.XSDDescription");
        return grammarPool.getGrammar(desc);
    }

    @Override
    public void removeGrammar(final XMLGrammarDescription desc) {
        // Same precondition as retrieveGrammar: a non-XSD description fails the assertion before
        // anything is removed.
        Assert.isTrue(desc instanceof XSDDescription, 100, 
                "Description must be an instance of " + 
                "org.apache.xerces.impl.xs.XSDDescription");
        grammarPool.removeGrammar(desc);
    }

    @Override
    public void clear() {
        // Clearing is the only operation that reaches the DTD cache.
        grammarPool.clear();
        dtdPool.clear();
    }
}
