package com.minetra.core.parser;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.dom.as.CachedDTDPool;
import com.minetra.error.Assert;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * The <code>MinetraGrammarPool</code> class defines the interface to the
 * XML Schema grammar pool. The pool caches XML Schema Grammars by target
 * namespace. Users can set grammars in the cache. The schema grammars are used
 * for validation.
 * 
 * <p>
 * For example, an initial set of schema grammars can be put into the cache.
 * </p>
 * <pre><code>
 *   MinetraGrammarPool pool = ...;
 *   pool.cacheGrammars(XMLGrammarDescription.XML_SCHEMA, new Grammar[] { schemaGrammar });
 * </code></pre>
 * 
 * <p>
 * The grammar pool is also used to retrieve grammars during schema validation.
 * </p>
 * 
 */
public class MinetraGrammarPool implements MinetraGrammarPoolIf {

  /**
   * The implementation class that stores the grammars.
   */
  private final MinetraGrammarPoolInternal grammarPool;

  /**
   * The pool where the DTDs are cached
   */
  private final CachedDTDPool            dtdPool;

  /**
   * Constructs a grammar pool with the specified implementation class.
   * 
   * @param grammarPool
   *            The grammarPool actually used to store grammars.
   * @param dtdPool
   *            The pool where the DTDs are cached.
   */
  public MinetraGrammarPool(MinetraGrammarPoolInternal grammarPool,
        CachedDTDPool dtdPool) {
    // Both pools are held as given. clear empties both, so neither may be null.
    this.grammarPool = grammarPool;
    this.dtdPool = dtdPool;
  }

  /**
   * Put an initial set of grammars into the grammar pool.
   * 
   * @param grammarType
   *            The type of grammar. The types are defined in
   *            <code>XMLGrammarDescription</code>. Currently, only the
   *            'http://www.w3.org/2001/XMLSchema' type is supported.
   * @param grammars
   *            The grammars to put in the pool.
   */
  public void cacheGrammars(String grammarType, Grammar[] grammars) {
    grammarPool.cacheGrammars(grammarType, grammars);
  }

  /**
   * Return the complete set of schema grammars in the grammar pool.
   * 
   * @param grammarType
   *            The type of grammar. The types are defined in
   *            <code>XMLGrammarDescription</code>. Currently, only the
   *            'http://www.w3.org/2001/XMLSchema' type is supported.
   * @return The set of grammars in the grammar pool.
   */
  public Grammar[] retrieveGrammarSet(String grammarType) {
    // This delegates to the internal pool, which returns its full contents even though its initial
    // grammar set is always empty.
    return grammarPool.retrieveGrammarSet(grammarType);
  }

  /**
   * Return the schema grammar with the target namespace specified
   * in the input <code>description</code>.
   *  
   * @param description
   *            A Grammar description (XSDDescription). This should contain the
   *            targetNamespace that the looked up grammar should specify.
   * @return the grammar with the specified targetNamespace or null if none
   *         exists.
   */
  public Grammar retrieveGrammar(XMLGrammarDescription description) {
    // The check is made here because the internal pool's equals casts descriptions to
    // XSDDescription without checking.
    Assert.isTrue(description instanceof XSDDescription, 100,
          "Description must be an instance of org.apache.xerces.impl.xs.XSDDescription"); //$NON-NLS-1$
    // This calls getGrammar, not retrieveGrammar, so the internal pool's early null return for a
    // missing target namespace does not apply here.
    return grammarPool.getGrammar(description);
  }

  /**
   * Remove the specified grammar from the grammar pool. If the specified
   * grammar does not exist in the pool, do nothing.
   * 
   * <p>
   * Typicly, this method is used to invalidate a grammar in the pool that has
   * been changed after parsing. This guarantees that all documents validated
   * after this point will get the latest version of a schema grammar.
   * </p>
   * 
   * @param description
   *            The description of the grammar to remove from the pool.
   */
  public void removeGrammar(XMLGrammarDescription description) {
    Assert.isTrue(description instanceof XSDDescription, 100,
          "Description must be an instance of org.apache.xerces.impl.xs.XSDDescription"); //$NON-NLS-1$
    grammarPool.removeGrammar(description);
  }

  /**
   * Clear the pool. This must be called in the event that the configuration
   * settings change in such a way that the same grammar might be returned as
   * the result of a call to retrieveGrammar().
   */
  public void clear() {
    /* Clear both the grammar cache and the DTD cache */
    grammarPool.clear();
    // DTDs are cached apart from schema grammars. Clearing only one would let stale entries in the
    // other survive a configuration change.
    dtdPool.clear();
  }

}
