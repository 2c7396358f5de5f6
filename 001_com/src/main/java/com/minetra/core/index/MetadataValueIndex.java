/*
 * Indexes metadata entries by their parsed value: each entry's value string is converted by
 * ValueIndex into a typed key using the value-type bits of the index options, and the entry's
 * packed page-and-slot is added to or removed from the posting for that key. Entries arrive in
 * bulk through addKeyEntry during builds and one at a time through applyChange on updates.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.MetadataEntry;

/**
 * Index based on the values in the metadata table.
 *
 */
final class MetadataValueIndex extends IndexDefinition3 {

    MetadataValueIndex(Page page, int slot)
    {
        super(page, slot);
    }

    static MetadataValueIndex create(SegmentBackedNode context, String name, int options, String keyName)
    {
        // The index record is created first and then attached to the context, with null as the
        // second attach argument.
        MetadataValueIndex index = createIndex(context, 9, name, options, keyName);
        index.attach(context, null);
        return index;
    }
    
    @Override
    int getValueType() {
        // Keeps only bits 8 to 15 of the options word; for example options 0x0305 give value type
        // 0x0300, and the serializer below applies the same mask.
        return getOptions() & 0xff00;
    }

    private Object toIndexKey(String value)
    {
        if (value == null)
            return null;
        int type = getValueType();
        return ValueIndex.parseValue(value, type, this);
    }

    @Override
    void addKeyEntry(IndexBuilder builder, String key, MetadataEntry value)
    {
        if (key != null)
            builder.processValue(createPosting(toIndexKey(key)), pageAndSlotOf(value));
    }

    @Override
    void applyChange(MetadataEntry entry, ChangeType change)
    {
        Object key = toIndexKey(entry.getValue());
        if (key != null) {
            long value = pageAndSlotOf(entry);
            CompositePostingInternal tree = createPosting(key);
            // Any change type other than ADD removes the posting entry instead of adding it.
            if (change == ChangeType.ADD) {
                addPosting(tree, value);
            } else {
                removePosting(tree, value);
            }
        }
    }

    @Override
    public int getType()
    {
        return 8;
    }

    @Override
    int getKeyType() {
        int type = getValueType();
        return ValueIndex.typeToKeyType(type);
    }

    @Override
    public String toString()
    {
        return "Metadata value index [" + getKeyName() + "]";
    }
    
    @Override
    String getTypeName() {
        return "metadatavalueindex";
    }
    
    @Override
    public IndexDescriptor getElementProvider() {
        return new MetadataValueIndex.ValueTypeSerializer(this);
    }
    
    private static final class ValueTypeSerializer extends MetadataKeyIndex.KeyedSerializer
    {
        private ValueTypeSerializer(MetadataValueIndex index) {
            super(index);
        }

        @Override
        public MinetraElementIf elementFor(MinetraDocumentIf doc) {
            MinetraElementIf elem = super.elementFor(doc);
            // Adds the value type, named by ValueIndex and lowercased, next to the key attribute
            // written by the parent serializer.
            elem.setAttribute("valuetype", ValueIndex.typeToString(getIndex().getOptions() & 0xff00).toLowerCase());
            return elem;
        }
    }

}
