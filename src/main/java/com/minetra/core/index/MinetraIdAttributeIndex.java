/*
 * Keeps an index from the values of attributes with type code 1 to the elements that carry them,
 * and supplies the two modifiers that feed it. getUpdateModifier returns one that adds or removes
 * entries as the tree changes, skipping side-branch changes. getCreationModifier returns one that
 * pushes each matching attribute into an IndexCreator while the index is built. Both share the
 * Modifier base, which hands mergeability and definition info to the enclosing index.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;

/**
 * A mapping from attribute values which are of type <code>ID</code> to elements
 * which have these values.
 * 
 */

public class MinetraIdAttributeIndex extends MinetraIdAttributeIndexStore
{
    MinetraIdAttributeIndex(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Creates the stored object through the generic factory with the ID attribute type byte, then
     * initialises it with no plugin configuration.
     */
    static MinetraIdAttributeIndex createMinetraIdAttributeIndex(DomLibraryChild context, String name, int onFailure)
    {
        MinetraIdAttributeIndex n = createMinetraIdAttributeIndex(context, TYPE_ID_ATTRIBUTE_INDEX, name, onFailure);
        n.init(context, null);
        return n;
    }

    public String toString()
    {
        return "ID attribute index";
    }

    public int getType()
    {
        // This value differs from TYPE_ID_ATTRIBUTE_INDEX (8), the byte used when the index is
        // loaded from storage.
        return 3;
    }

    String getTypeName()
    {
        return "idattributeindex";
    }

    /**
     * Both modifiers consult this, so any attribute whose type code is not 1 never reaches the
     * index.
     */
    private static boolean appliesTo(DomAttr attr)
    {
        return attr.getAttrType() == 1;
    }

    private abstract class Modifier extends ElementIndexModifier
    {
        Modifier(MinetraIndex.ChangeType ct)
        {
            super(ct);
        }

        final boolean checkAttributes()
        {
            return true;
        }

		public boolean isMergeable() {
			return MinetraIdAttributeIndex.this.isMergeable();
		}

		public MinetraIndexDefinitionInfo getIndexDefinitionInfo() {
			return MinetraIdAttributeIndex.this.getIndexDefinitionInfo();
		}
		
		/**
		 * Refuses an index with the same name and owner id as this one, so the index is never
		 * added to itself.
		 */
		public boolean canAdd(MinetraIndexBase index) 
        {
            return !MinetraIdAttributeIndex.this.isSelfIndex(index); 
        }
    }

    ElementIndexModifier getUpdateModifier(DomNode top, final MinetraIndex.ChangeType add)
    {
        return new Modifier(add)
        {
            void updateAttribute(DomElement elem, int elemuricode, int elemlocalcode, DomAttr attr, int attruricode,
                int attrlocalcode, DirectionOfModification direction)
            {
                // Side-branch changes are ignored, and the add flag then decides whether the
                // value-to-element pair is inserted or removed.
                boolean sidebranch = (direction == DirectionOfModification.SIDEBRANCH);
                if (!sidebranch && appliesTo(attr))
                    addOrRemove(PostingSimple.newWrappedPosting(attr.getValue()), MinetraElementIndex.getIndexValue(elem), add);
            }

            public void addIndex(MinetraIndexBase index)
            {
                addIndex(MinetraIdAttributeIndex.this, index);
            }
        };
    }

    ElementIndexModifier getCreationModifier(final IndexCreatorCache cache)
    {
        return new Modifier(MinetraIndex.ChangeType.ADD)
        {
            // Fetched once per modifier from the shared cache, so every attribute this modifier
            // sees goes to one creator.
            private final IndexCreator creator = getCreator(cache);

            void updateAttribute(DomElement elem, int elemuricode, int elemlocalcode, DomAttr attr, int attruricode,
                int attrlocalcode, DirectionOfModification direction)
            {
                assert direction != DirectionOfModification.SIDEBRANCH;
                if (appliesTo(attr))
                    creator.add(PostingSimple.newWrappedPosting(attr.getValue()), MinetraElementIndex.getIndexValue(elem));
            }

            public void addIndex(MinetraIndexBase index)
            {
                creator.addIndex(index);
            }
        };
    }
}
