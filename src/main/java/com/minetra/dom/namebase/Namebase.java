/*
 * Base of the two namebase kinds. The static factories choose the kind from a stored type byte
 * when wrapping an existing namebase, or from the concurrent flag when creating one. Subclasses
 * implement getOrMaybeSet, through which both get(String) and getOrSet run, along with the
 * code-to-name lookup and the storage and checking methods. copyContentsFrom relies on codes being
 * handed out as 0, 1, 2 ... in the order names are added.
 */
package com.minetra.dom.namebase;

import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

import java.util.List;

/**
 * Maps the names of a library child (local names, namespace URIs, prefixes, type names) to codes
 * and back. Code -1 stands for the null name and -2 for a name that is not defined. A namebase is
 * either regular (kept in its own records, for documents and temporary children) or concurrent
 * (kept in a server-side store, for persistent libraries).
 */
public abstract class Namebase extends StoredObject {

    Namebase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps the namebase stored in the given slot; its type byte tells which kind it is.
     */
    public static Namebase newNamebase(Page page, int slot) {
        // Reads the type byte from the slot and lets the three-argument form decide the kind.
        return newNamebase(page, slot, getTypeByte(page, slot));
    }

    /**
     * Bit 6 of the type byte is set for a regular namebase (flags 127) and clear for a concurrent
     * one (flags 63), as the two create methods write it.
     */
    public static Namebase newNamebase(Page page, int slot, int type) {
        // Only the 64 bit is tested, so the other bits of the type byte don't affect the choice.
        if ((type & 64) != 0) {
            return RegularNamebaseStore.newRegularNamebase(page, slot);
        } else {
            return ConcurrentNamebaseStore.newConcurrentNamebase(page, slot);
        }
    }

    /**
     * Creates a new, empty namebase owned by the given library child.
     */
    public static Namebase createNamebase(StoredObject owner, boolean concurrent, boolean temporary) {
        if (concurrent) {
            return ConcurrentNamebase.createConcurrentNamebase(owner);
        } else {
            // The temporary flag matters only on this branch. The cast needs the owner to be a
            // DomLibraryChild and throws ClassCastException otherwise.
            return RegularNamebase.createRegularNamebase((DomLibraryChild) owner, temporary);
        }
    }

    /**
     * Returns the code of name, adding the name when maybeSet is true; -1 for null, -2 when the name
     * is absent and not added.
     */
    abstract int getOrMaybeSet(String name, boolean maybeSet);

    /**
     * The code of name, or -2 when the namebase does not hold it (-1 for null).
     */
    public int get(String name) {
        return getOrMaybeSet(name, false);
    }

    /**
     * The code of name; a name not yet held is added and gets the next code.
     */
    public int getOrSet(String name) {
        return getOrMaybeSet(name, true);
    }

    /**
     * The name of code; null for -1.
     */
    public abstract String get(int code);

    public abstract DomLibraryChild getOwnerLibraryChild();

    public abstract long getOwnerPageid();

    public abstract int getNumEntries();

    public abstract int getCapacity();

    public abstract List<Integer> getMappingIds();

    public abstract void deleteNamebase();

    public abstract int getStoragePages();

    public abstract void markNamebasePagesList(BasicPagesList dbPagesList);

    public abstract List<Long> getAllPages();

    public abstract boolean checkNamebaseOwnerPagesOwner(ReportPrinter pw);

    /**
     * How consistency checks name the owner of this namebase's pages.
     */
    String getOwnerName() {
        DomLibraryChild owner = getOwnerLibraryChild();
        // With no owner, the text reads name='null'.
        return "namebase of library child name='" + (owner == null ? null : owner.getName()) + "'";
    }

    /**
     * Copies every name of source into this (empty) namebase in code order, so each name keeps
     * its code and nodes that switch namebase keep their codes.
     */
    public void copyContentsFrom(Namebase source) {
        // Read once, so exactly the codes 0 to count-1 are copied.
        int count = source.getNumEntries();
        for (int code = 0; code != count; code++) {
            // Example: the source holds a as 0 and b as 1; copied into an empty namebase, a gets 0
            // and b gets 1. If this namebase already held names, the new names would get later
            // codes and the assertion would fail.
            int newCode = getOrSet(source.get(code));
            // Checked only when assertions are enabled.
            assert newCode == code;
        }
    }
}
