/*
 * Logs, for each library the task covers, a table of its indexes with the storage pages each one
 * uses, followed by a page total. minetraExecute logs the database name and then runs the
 * inherited loop, which calls libraryExecute once per nested library, or once for "/" when none is
 * nested. The name column width comes from computeNameWidth. When definitionsToXml is set, only
 * the first library processed has its index definitions exported to that file.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraCommonUserActions;
import com.minetra.anttasks.types.Database;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Lists the indexes of a library with the number of storage pages they use.
 * 
 * @ant.task category="indexing"
 */
public class ListIndexes extends LibraryTask {

  private boolean info;

  private String definitionsToXml;

  private static final int minNameWidth = 25;

  private static final int maxNameWidth = 45;

  private static final String separator = "=========================================================================";

  public void setInfo(boolean b)
  {
    info = b;
  }

  public boolean getInfo()
  {
    return info;
  }

  public void setDefinitionsToXml(String filename)
  {
    definitionsToXml = filename;
  }

  @Override
  public void minetraExecute(final Database db)
  {
	log("Database: "+db.getName());
    super.minetraExecute(db);
  }

  /**
   * Takes the longest index name, clamped to 25..45: names of length 10 and 30 give 30, a name of
   * 60 gives 45, and only short names give 25. Longer names are not cut, so they push their row's
   * columns right.
   */
  private int computeNameWidth(final MinetraIndexListIf indexList)
  {
    int len = minNameWidth;
    for (MinetraIndexIf idx : indexList.iterator()) {
      len = Math.max(len, idx.getName().length());
    }
    return Math.min(len, maxNameWidth);
  }

  @Override
  public void libraryExecute(final MinetraLibraryIf library)
  {
    final MinetraIndexListIf indexList = library.getIndexList();
    log("Librarychild path: \"" + library.getFullPath()+"\"");
    log(separator);
    long totalPages = 0;
    String infoHeader = "";

    if (info) {
    	// The header is padded to the minimum width, not to the computed width.
    	infoHeader = String.format("%-"+minNameWidth+"s", "DESCRIPTION");
    }

    final int len = computeNameWidth(indexList);
    log(String.format("%-"+len+"s  N PAGES  %s", "INDEX NAME", infoHeader));
    log(separator);
    
    if (definitionsToXml != null) {
      try
      {
        MinetraCommonUserActions.exportDefinitionsToFile(indexList, definitionsToXml);
      }
      catch (IOException e)
      {
        throw new BuildException(e);
      }
      // Clearing the field stops later libraries in the same run from overwriting the exported
      // file.
      definitionsToXml = null;
    }

    for (final MinetraIndexIf idx : indexList.iterator()) {
      final String name = idx.getName();
      String idxDescription = "";

      if (info) {
        idxDescription = String.format("%s", idx.toString().trim());
      }

      long npages = idx.getStoragePages();
      // "% 6d" right-aligns the page count in six characters, so 42 prints as four spaces then 42.
      log(String.format("%-"+len+"s % 6d  %s", name, npages, idxDescription));
      totalPages += npages;
    }
    log(separator);
    log(20600, String.valueOf(totalPages));
  }
}
