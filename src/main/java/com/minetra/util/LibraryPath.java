package com.minetra.util;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

/**
 * A class that resolves a path of names in a Library.
 */
public class LibraryPath extends PathIterator {
    /**
     * Constructs the path iterator with library root and path steps.
     *
     * @param root library root node
     * @param path library path
     */
    public LibraryPath(MinetraLibraryChildIf root, String[] path) {
        super(root, path, true);
    }

    /**
     * parent must be a library, or the cast throws ClassCastException.
     */
    protected MinetraLibraryChildIf resolveChild(MinetraLibraryChildIf parent, String name) {
        final MinetraLibraryIf lib = (MinetraLibraryIf) parent;
        // An id: prefix selects a child by numeric id. Anything after it that is not a number
        // throws NumberFormatException.
        if (name.startsWith("id:")) return lib.get(Long.valueOf(name.substring("id:".length())).longValue());
        else return lib.get(name);
    }

    protected Iterable<? extends MinetraLibraryChildIf> childrenOf(MinetraLibraryChildIf parent) {
        return ((MinetraLibraryIf) parent).getChildren();
    }

    protected String nameOf(MinetraLibraryChildIf item) {
        final String name = item.getName();
        // An unnamed child gets an id: name, which resolveChild maps back to the same child.
        if (name == null) return "id:" + item.getId();
        return name;
    }

    protected boolean isLibrary(MinetraLibraryChildIf item) {
        // 201 is the node type of a library
        return item.getNodeType() == MinetraNodeIf.LIBRARY_NODE;
    }

    @Override
    protected boolean isDirectory(Object node) {
        // These Object hooks cast to MinetraLibraryChildIf and pass on to the typed helpers.
        return isLibrary((MinetraLibraryChildIf) node);
    }

    @Override @SuppressWarnings({"unchecked"})
    protected Iterable getChildren(Object node) {
        return childrenOf((MinetraLibraryChildIf) node);
    }

    @Override
    protected Object getChild(Object parent, String name) {
        return resolveChild((MinetraLibraryChildIf) parent, name);
    }

    @Override
    protected String getName(Object node) {
        return nameOf((MinetraLibraryChildIf) node);
    }
}
