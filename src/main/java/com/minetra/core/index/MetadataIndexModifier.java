package com.minetra.core.index;

import com.minetra.dom.DomBasicLibraryChild;

/**
 * The change type is fixed at construction; subclasses read it through getChangeType.
 */
abstract class MetadataIndexModifier {

    private final MinetraIndex.ChangeType changeType;

    protected final MinetraIndex.ChangeType getChangeType() {
        return changeType;
    }

    MetadataIndexModifier(MinetraIndex.ChangeType changeType) {
        this.changeType = changeType;
    }

    /**
     * Applies change to the metadata indexes
     * 
     * @param libraryChild The library child document.
     */
    abstract void apply(DomBasicLibraryChild libraryChild);
}
