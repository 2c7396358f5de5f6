/*
 * Resolves path steps through a tree of library children for the recursive directory lister.
 * Libraries are the directories. A step names a child either by name or as "id:" followed by its
 * numeric id.
 */
package com.minetra.util;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

public class MinetraLibraryChildLister extends RecursiveDirectoryLister<MinetraLibraryChildIf> {

  public MinetraLibraryChildLister(MinetraLibraryChildIf root, String[] steps) {
    super(root, steps, true);
  }

  protected MinetraLibraryChildIf getChild(MinetraLibraryChildIf parent, String name) {
    // "id:" steps are parsed as a long, so a non-numeric rest throws NumberFormatException.
    if (name.startsWith("id:")) {
      return ((MinetraLibraryIf) parent).get(Long.valueOf(name.substring("id:".length())).longValue());
    } else {
      return ((MinetraLibraryIf) parent).get(name);
    }
  }

  protected Iterable<? extends MinetraLibraryChildIf> getChildren(MinetraLibraryChildIf parent) {
    return ((MinetraLibraryIf) parent).getChildren();
  }

  protected String getName(MinetraLibraryChildIf item) {
    // Unnamed children are shown as "id:<id>", the same form getChild turns back into an id
    // lookup.
    String name = item.getName();
    if (name == null) {
      return "id:" + item.getId();
    }

    return name;
  }

  protected boolean isDirectory(MinetraLibraryChildIf item) {
    // node type of a library
    return item.getNodeType() == MinetraNodeIf.LIBRARY_NODE;
  }
}
