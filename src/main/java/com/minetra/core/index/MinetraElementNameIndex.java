/*
 * Maintains an index whose keys are element names and whose values come from
 * MinetraElementIndex.getIndexValue for each element. A key is the local name alone, or the
 * namespace URI, a space and the local name when the URI code resolves to a string. Two modifier
 * kinds feed it: the update modifier adds or removes postings as documents change, and the
 * creation modifier passes postings to an IndexCreator while the index is built. Both resolve name
 * codes through the namebase cached by initDocument, so that call must precede any element update.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.SingleValuePosting;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;

public class MinetraElementNameIndex extends MinetraElementNameIndexStore {
  /**
   * Joins URI and local name inside a key: URI "u" and local name "a" give the key "u a".
   */
  public static final char URI_SEPARATOR = ' ';

  MinetraElementNameIndex(Page xreq, int pnum) {
    super(xreq, pnum);
  }

  /**
   * Create an element name index.
   */
  static MinetraElementNameIndex createMinetraElementNameIndex(DomLibraryChild startNode, String name,
                                                           int bitMap)
  {
    // Passes type code 5, the value getType returns, and init runs on the new index before it is
    // returned.
    MinetraElementNameIndex index =
        createMinetraElementNameIndex(startNode, 5, name, bitMap);

    index.init(startNode, null);
    return index;
  }

  /**
   * Any URI and local name pair is accepted, so every element is indexed.
   */
  public boolean appliesTo(String uri, String localname) {
    return true;
  }

  @Override
  public String toString() {
    return "Element name index";
  }

  @Override
  public int getType() {
    return 5;
  }

  private abstract class Modifier extends ElementIndexModifier {
    /**
     * Cached per document by initDocument and read by getKeyValue; it is null until initDocument
     * has run.
     */
    private Namebase currentNamebase;

    Modifier(MinetraIndex.ChangeType add) {
      super(add);
    }

    @Override
    void initDocument(DomDocument doc) {
      this.currentNamebase = doc.getNameBase();
    }

    /**
     * If the URI code resolves to null, the key is the local name alone, so "a" with no namespace
     * stays "a".
     */
    String getKeyValue(int uricode, int localcode) {
      String elementUri    = this.currentNamebase.get(uricode);
      String elementLocal  = this.currentNamebase.get(localcode);
      return (elementUri == null)
          ? elementLocal
          : elementUri + MinetraElementNameIndex.URI_SEPARATOR + elementLocal;
    }

    @Override
    public boolean isMergeable() {
      return MinetraElementNameIndex.this.isMergeable();
    }

    @Override
    public MinetraIndexDefinitionInfo getIndexDefinitionInfo() {
      return MinetraElementNameIndex.this.getIndexDefinitionInfo();
    }

    @Override
    public boolean canAdd(MinetraIndexBase other) {
      // Refuses only this very index, so the index is never added to itself.
      return !MinetraElementNameIndex.this.isSelfIndex(other);
    }
  }


  @Override
  ElementIndexModifier getUpdateModifier(DomNode context, MinetraIndex.ChangeType add) {
    // The add flag passed in decides whether addOrRemove inserts or deletes each posting.
    return new Modifier(add) {
      @Override
      void updateElement(DomElement elem, int uricode, int localcode,
                         DirectionOfModification direction, boolean isLibraryChildUpdate)
      {
        if (direction != DirectionOfModification.SIDEBRANCH) {
          // For sidebranches only element indexes are used, no
          // attribute indexes or element-name indexes.  Here we'd be
          // doing element-name index modifications.
          MinetraElementNameIndex.this.addOrRemove(new SingleValuePosting(getKeyValue(uricode, localcode)),
                      MinetraElementIndex.getIndexValue(elem),
                      this.add);
        }
      }

      @Override
      public void addIndex(MinetraIndexBase otherIndex) {
        // Delegates to the two-argument form with this index as the target.
        addIndex(MinetraElementNameIndex.this, otherIndex);
      }
    };
  }

  @Override
  ElementIndexModifier getCreationModifier(IndexCreatorCache cache) {
    return new Modifier(MinetraIndex.ChangeType.ADD) {
      // Fetched once per modifier from the shared cache, so every element in one build goes to the
      // same creator.
      private final IndexCreator creator = MinetraElementNameIndex.this.getCreator(cache);

      @Override
      void updateElement(DomElement elem, int uricode, int localcode,
                         DirectionOfModification direction, boolean isLibraryChildUpdate)
      {
        // Building never visits side branches, so the update path's check becomes an assertion
        // here.
        assert direction != DirectionOfModification.SIDEBRANCH;
        // For sidebranches only element indexes are used, no
        // attribute indexes or element-name indexes.  Here we'd be
        // doing element-name index modifications.
        this.creator.add(new SingleValuePosting(getKeyValue(uricode, localcode)),
                         MinetraElementIndex.getIndexValue(elem));
      }

      @Override
      public void addIndex(MinetraIndexBase otherIndex) {
        this.creator.addIndex(otherIndex);
      }
    };
  }

  @Override
  String getTypeName() {
    return "elementindex";
  }

}
