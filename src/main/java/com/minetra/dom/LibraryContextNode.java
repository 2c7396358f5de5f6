package com.minetra.dom;

import com.minetra.kernel.Page;

/**
 * Storage context of a library, linked to the library tree node.
 */
public final class LibraryContextNode extends PackedReferenceObject {

  LibraryContextNode(Page page, int slot) {
    super(page, slot);
  }

  // create the context linked to a new library treenode
  static LibraryContextNode createWithContext(DomLibrary ownerLibrary) {
    LibraryContextNode context = allocateFor(ownerLibrary);

    // create library treenode
    ObjectRef treenode = ObjectRef.forLibrary(ownerLibrary);

    // link to mandatory library treenode
    context.setThirdRef(treenode);

    return context;
  }

  // release the library treenode and delete this LibraryContextNode
  void deleteContext() {
    // The tree node is released first, because its reference is read from this object, which is
    // then deleted.
    getThirdRef().release();
    deletePersistentObject();
  }
}
