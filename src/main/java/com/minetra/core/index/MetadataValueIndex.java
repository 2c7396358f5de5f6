/*
 * Indexes metadata entry values as typed keys. Each entry's text is parsed with the value type
 * held in the option bits, and a posting pointing at the entry's page-and-slot is added or removed
 * within a date range. Bulk building (indexValue with a creator) and single changes (indexChange)
 * both use parseValue. So a key added one way can be removed the other.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;
import com.minetra.util.ComparableRange;
import com.minetra.dom.metadata.MetadataEntry;

import java.util.Date;

final class MetadataValueIndex
  extends AbstractIndexNode
{
  MetadataValueIndex(Page page, int slot)
  {
    super(page, slot);
  }
  
  /**
   * Unlike the full-text index, the options are stored exactly as given, with no extra bit set.
   */
  static MetadataValueIndex create(DomLibraryChild context, String name, int options, String keyName)
  {
    MetadataValueIndex index = create(context, 9, name, options, keyName);
    index.initializeWithConfig(context, null);
    return index;
  }
  


  int getValueType()
  {
    // Bits 0xFF00 of the options select the value type used to parse and encode keys.
    return getOptions() & MinetraIndexIf.TYPE_MASK;
  }
  
  private Object parseValue(String value) {
    // A null value gives a null key, and callers index nothing for it.
    if (value == null) {
      return null;
    }
    int type = getValueType();
    return ValueIndex.parseValue(value, type, this);
  }
  
  void indexValue(IndexCreator creator, String key, MetadataEntry value, ComparableRange<Date> range)
  {
    if (key != null) {
      // Text length is always 0 for value keys.
      creator.insertKeyWithLengthAndDate(toPosting(parseValue(key)), getEntryValue(value), 0, range);
    }
  }
  
  /**
   * Here the key text comes from the entry itself, while indexValue takes it from the caller.
   */
  void indexChange(MetadataEntry entry, MinetraIndex.ChangeType change, ComparableRange<Date> range)
  {
    Object key = parseValue(entry.getValue());
    if (key != null) {
      long entValue = getEntryValue(entry);
      CompositePostingInternal tree = toPosting(key);
      // Any change other than ADD removes the posting.
      if (change == MinetraIndex.ChangeType.ADD) {
        addPostingInRange(tree, entValue, 0, range);
      } else {
        // Text length 0 matches what additions store, so removal finds the same posting.
        remove(tree, entValue, 0, range);
      }
    }
  }
  
  public int getType()
  {
    return 8;
  }
  
  /**
   * Derived from the same option bits that parseValue uses, so the declared key type matches the
   * keys actually stored.
   */
  int getKeyType()
  {
    int type = getValueType();
    return ValueIndex.keyTypeCode(type);
  }
  
  public String toString() {
    return "Metadata value index [" + getKeyName() + "]";
  }
  
  String getTypeName() {
    return "metadatavalueindex";
  }
  



  public MinetraIndex.IndexDescriptor createElementBuilder()
  {
    return new ValueElementBuilder(this);
  }
  
  public ElementResolver getElementResolver() {
    return createElementBuilder();
  }
  
  private static final class ValueElementBuilder extends MetadataIndex.MetadataElementBuilder {
    private ValueElementBuilder(MetadataValueIndex index) {
      super(index);
    }
    
    public MinetraElementIf toElement(MinetraDocumentIf doc)
    {
      MinetraElementIf elem = super.toElement(doc);
      

      // Uses the same 0xFF00 bits as getValueType, written in lower case.
      elem.setAttribute("valuetype", 
      
        ValueIndex.typeName(getIndex().getOptions() & MinetraIndexIf.TYPE_MASK).toLowerCase());
      


      return elem;
    }
  }
}
