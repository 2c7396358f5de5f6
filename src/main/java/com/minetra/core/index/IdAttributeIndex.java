/*
 * Maintains an index from the values of ID-typed attributes to the page and slot of the element
 * that owns each attribute. Each of the three modifier factories wraps the shared
 * IdAttributeModifier base and reacts to visited attributes differently. The live modifier adds or
 * removes postings directly, the in-construction modifier records changes on the index being
 * built, and the cached modifier feeds keys to a creator taken from an index cache. Merge
 * behaviour is defined per modifier, while branch updatability, mergeability and element
 * resolution come from the base class. Removal and version modifiers are not provided.
 */
package com.minetra.core.index;

import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.dom.metadata.MetadataEntry;

public class IdAttributeIndex extends AbstractIndex {

  IdAttributeIndex(Page metaPage, int metaSlot) {
    super(metaPage, metaSlot);
  }

  /**
   * Builds the index with no external configuration. Creation flags asking for version info are
   * rejected before anything is created.
   */
  static IdAttributeIndex createIdAttributeIndex(DomLibraryChild context, String name, int creationFlags) 
  {
    // 0x80: version info flag
    if ((creationFlags & 0x80) != 0) {
        throw new UnsupportedOperationException("Version info not supported for this index type.");
    }
    
    // create returns the new instance, and its initialization with a null configuration runs only
    // afterwards, so the index is set up without any external configuration.
    IdAttributeIndex result = create(context, 8, name, creationFlags);
    result.initializeWithConfig(context, (MinetraExternalIndexConfigurationIf) null);
    return result;
  }
  
  @Override
  public String toString() {
    return "ID attribute index";
  }

  @Override
  public int getType() {
    return 3;
  }

  @Override
  String getTypeName() {
    //WARNING: do not change !!
    return "idattributeindex";
  }
 
  @Override
  ElementIndexModifier createModifier(final DomNode top, final ChangeType add) {
    // Each ID attribute visited outside a side branch becomes a posting keyed by the attribute's
    // value. The posting points at the owning element's page and slot and is added or removed
    // according to changeType.
    return new IdAttributeModifier(add) {

      @Override
      void visitAttribute(DomElement elem, int elemuricode, int elemlocalname, DomAttr attr, int attruricode, int attrlocalname, DirectionOfModification direction) {
        boolean sidebranch = direction == DirectionOfModification.SIDEBRANCH;
        if (!sidebranch && isIdAttribute(attr)) {
          IdAttributeIndex.this.applyPosting(PostingSimple.fromKey(attr.getValue()), ElementIndexBase.pageAndSlotOf(elem), changeType);          
        }
      }      

      @Override
      public void addIndex(BaseIndex2 indexToAdd) {
        // The enclosing index is the merge target, with indexToAdd as the source.
        mergeIndex(IdAttributeIndex.this, indexToAdd);
      }
    };
  }

  @Override
  ElementIndexModifier createModifierInConstruction(DomNode top, final ChangeType add, MetadataEntry entry, MinetraIndexInConstruction iic)
  {
      return new IdAttributeModifier(add, iic) {

          @Override
          void visitAttribute(final DomElement elem, int elemuricode, int elemlocalname, final DomAttr attr, int attruricode, int attrlocalname, DirectionOfModification direction){
              boolean sidebranch = (direction == DirectionOfModification.SIDEBRANCH);
              if (!sidebranch && isIdAttribute(attr)) {
                  // Every qualifying change is recorded on the index under construction. Removals
                  // are also applied to the stored postings at once, while additions are only
                  // recorded here.
                  getIndexInConstruction().recordChange(attr, changeType);
                  if (changeType == ChangeType.REMOVE) {
                      IdAttributeIndex.this.applyPosting(PostingSimple.fromKey(attr.getValue()), ElementIndexBase.pageAndSlotOf(elem), changeType);
                  }
              }
          }

          @Override
          public void addIndex(BaseIndex2 indexToAdd) {
              // A modifier for an index under construction never merges.
              throw new UnsupportedOperationException("can't merge with IndexInConstruction modifier");
          }
      };
  }

  @Override
  ElementIndexModifier createCachedModifier(final IndexCache cache) {
    // The change type is fixed to ADD, because this modifier only inserts keys through the cache's
    // creator and never removes them.
    return new IdAttributeModifier(ChangeType.ADD) {
      // The creator is fetched once, when the modifier is constructed, and is reused for every
      // attribute it visits.
      private final IndexCreator creator = IdAttributeIndex.this.getCreator(cache);

      @Override
      void visitAttribute(DomElement elem, int elemuricode, int elemlocalname, DomAttr attr, int attruricode, int attrlocalname, DirectionOfModification direction) {
        // Unlike the other two modifiers, this one does not filter out side branches; the
        // assertion states that such visits do not occur here.
        assert direction != DirectionOfModification.SIDEBRANCH;
        if (isIdAttribute(attr)) {
          creator.insertKey(PostingSimple.fromKey(attr.getValue()), ElementIndexBase.pageAndSlotOf(elem));
        }
      }

      @Override
      public void addIndex(BaseIndex2 indexToAdd) {
        // Merging goes through the creator, so the added index joins the data being built rather
        // than the stored index.
        creator.addIndex(indexToAdd);
      }
    };
  }
  
  /**
   * Declared as an inner class, so every modifier can read the enclosing index's enabled state,
   * identity and element resolver.
   */
  abstract class IdAttributeModifier extends ElementIndexModifier{

      IdAttributeModifier(ChangeType add) {
          super(add);
      }
  
      IdAttributeModifier(ChangeType add, MinetraIndexInConstruction iic){
          super(add, null, iic);
      }
  
      @Override
      final boolean isBranchUpdatable() {
          return true;
      }

      @Override
      public boolean isMergeable() {
          // Merging is offered only while the enclosing index is enabled, so a disabled index
          // reports its modifiers as not mergeable.
          return IdAttributeIndex.this.isEnabled();
      }

      @Override
      public ElementResolver getInfo() {
          return IdAttributeIndex.this.getElementResolver();
      }

      @Override
      public boolean canMerge(BaseIndex2 index) {
          // An index is never merged into itself.
          return !IdAttributeIndex.this.isSameIndex(index);
      }
  }
  
  // attribute type 1: ID attribute
  private static boolean isIdAttribute(DomAttr attr) {
      return attr.getAttributeType() == 1;
  }
  
  /**
   * No modifier is provided for removal or for previous or current versions; callers receive null.
   */
  @Override
  ElementIndexModifier createRemoveModifier(DomNode top, ChangeType change) {
    return null;
  }

  @Override
  ElementIndexModifier createPreviousVersionModifier(DomBasicLibraryChild previousVersionDoc, DeletedVersion deletedVersion) {
      return null;
  }

  @Override
  ElementIndexModifier createCurrentVersionModifier(DomBasicLibraryChild currentVersionDoc, DeletedVersion deletedVersion) {
      return null;
  }

}
