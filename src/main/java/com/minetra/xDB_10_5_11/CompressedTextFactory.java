package com.minetra.xDB_10_5_11;

import com.minetra.core.VersionContext;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.VersionedNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.kernel.Page;

import java.util.Map;

public class CompressedTextFactory extends KeyValueRecord2 implements VersionedNode, MinetraMetadataEntryIf
{
    CompressedTextFactory(Page page, int slot) {
        super(page, slot);
    }

    CompressedTextFactory(Page page, int slot, VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    @Override
    public MinetraLibraryChildIf getOwnerLibraryChild() {
        return getOwnerElement();
    }

    @Override
    public boolean isVersionable() {
        return isVersionable2();
    }

    @Override
    public String getKey() {
        return getKeyString();
    }

    @Override
    public String getValue() {
        return getValueString();
    }

    /**
     * The entry is taken out of the metadata index before the value changes and put back after, so
     * the index never keeps a key/value pair for the old value. Returns the value held before the
     * change.
     */
    String replaceValue(DomBasicLibraryChild domNode, String value)
    {
        domNode.updateMetadataIndex(this, false);

        String oldValue = getValue();
        setValue2(value);

        // index only non-versionable metadata
        if (!isVersionable2())
            domNode.updateMetadataValueIndex(getKey(), value, true);

        domNode.updateMetadataIndex(this, true);

        return oldValue;
    }
    @Override
    public String setValue(String value)
    {
        DomBasicLibraryChild domNode = getOwnerElement();
        if (isVersionable2())
        {
            // The versioned modification is registered before any index or value change below.
            domNode.setVersionedModification(true); // register a versioned modification
        }
        domNode.prepareMetadataChange(getKey());
        return replaceValue(domNode, value);
    }

    /**
     * Follows the Map.Entry contract: equal when keys and values match, and a null value matches
     * only null. The key is assumed non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Map.Entry) {
            Map.Entry<?, ?> e = (Map.Entry) o;
            if ( getKey().equals(e.getKey()) ) {
                Object value1 = getValue();
                Object value2 = e.getValue();
                return value1==null ? value2==null : value1.equals(value2);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same formula as Map.Entry.hashCode, key hash XOR value hash with 0 for a null value, so
        // it agrees with equals for any Map.Entry.
        Object value = getValue();
        return getKey().hashCode() ^ (value==null ? 0 : value.hashCode());
    }

    /**
     * A getInt() of 0 means no specific version root, and so does an owner that is not a DomBasicLibraryChild;
     * both give null. The first and last roots are therefore always the same object.
     */
    private DeletedVersion findVersionRoot() {
        if (getInt() != 0) {
            MinetraLibraryChildIf owner = getOwnerLibraryChild();
            if (owner instanceof DomBasicLibraryChild) {
                DomBasicLibraryChild doc = (DomBasicLibraryChild)owner;
                return doc.getVersionHistory().getRoot(getInt());
            }
        }
        return null;
    }

    @Override
    public DeletedVersion getFirstRoot() {
        return findVersionRoot();
    }

    @Override
    public DeletedVersion getLastRoot() {
        return findVersionRoot();
    }

    @Override
    public boolean isVisible() {
        return getOwnerElement().isVisible();
    }


   /**
    * Gets the version context of this entry.
    */
   @Override
   public VersionContext getVersionContext()
   {
      if (!isVersionable())
         return super.getVersionContext();

      if (getInt() == 0) {	// 0 means the current version context
         return VersionContext.getCurrent();
      }
      else
         return new VersionContext(getInt());
   }

   /**
    * Returns true if this root or node is not public.
    *
    * @return true if this root or node is not public
    */
   @Override
   public boolean isPrivate()
   {
      DeletedVersion v = findVersionRoot();

      if (v == null)
         return getOwnerElement().isPrivate();	// no version root: ask the owner
      else
         return v.isPrivate();
   }

   @Override
   public int getVersionId()
   {
      // Always 1, whatever getInt() holds.
      return 1;
   }

}
