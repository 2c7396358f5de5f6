/*
 * A key/value node stored in a page slot, exposed through the metadata-entry interface. Reads pass
 * straight through to the stored key and value strings. setValue prepares a versioned change when
 * the entry is versionable, checks the key, then calls replaceValue, which notifies the owning
 * library child before and after writing and updates the metadata index only for non-versionable
 * entries. equals and hashCode follow the Map.Entry contract, so an entry can match any Map.Entry
 * with the same key and value.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.kernel.Page;

import java.util.Map;

/**
 * Entry in the metadata of a library child.
 */
public final class MetadataEntry extends KeyValueNode implements MinetraMetadataEntryIf {
    MetadataEntry( Page page, int slot ) {
        super( page, slot );
    }

    @Override
    public MinetraLibraryChildIf getOwnerLibraryChild() {
        // The owning library child is the node's owner element.
        return this.getOwnerElement();
    }

    @Override
    public boolean isVersionable() {
        return this.isVersionable2();
    }

    @Override
    public String getKey() {
        return this.getKeyString();
    }

    @Override
    public String getValue() {
        return this.getValueString();
    }

    /**
     * Returns the previous value. The parent is passed in by the caller rather than looked up
     * here.
     */
    String replaceValue( DomBasicLibraryChild parent, String value ) {
        // The two notifications bracket the write: false before the value changes and true after
        // the index update.
        parent.notifyMetadataEntry( this, false );

        String oldValue = getValue();

        this.setValueString( value );

        // Only non-versionable entries are written to the metadata index here.
        if (!this.isVersionable2()) {
            parent.updateMetadataIndex( getKey(), value, true );
        }

        parent.notifyMetadataEntry( this, true );
        return oldValue;
    }

    @Override
    public String setValue(String value) {
        DomBasicLibraryChild parent = this.getOwnerElement();
        // prepareVersionedChange must run before the key check and the write, and only for
        // versionable entries.
        if (this.isVersionable2()) {
            parent.prepareVersionedChange();
        }

        parent.checkMetadataKey(this.getKey());
        return this.replaceValue(parent, value);
    }

    @Override
    public boolean equals( Object o ) {
        // Accepts any Map.Entry, not only MetadataEntry, comparing keys with equals and treating
        // two null values as equal.
        if (o instanceof Map.Entry) {
            Map.Entry<?, ?> e = (Map.Entry)o;
            if (this.getKey().equals(e.getKey())) {
                Object value = this.getValue();
                Object value2 = e.getValue();
                if (value == null) {
                    return value2 == null;
                } else {
                    return value.equals(value2);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        Object value = this.getValue();
        // Key hash XOR value hash, with 0 for a null value, matching the Map.Entry hashCode rule
        // so equal entries hash alike.
        return this.getKey().hashCode() ^ (value == null ? 0 : value.hashCode());
    }
}
