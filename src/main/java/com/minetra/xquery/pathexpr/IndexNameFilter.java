/*
 * Decides whether an index may be used. Corrupt indexes and indexes with ignored names are
 * refused. When a set of used names is given, only names in that set pass; when it is null, all
 * remaining indexes pass.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.MinetraIndexIf;

import java.util.Set;

public class IndexNameFilter {
  
  private final Set<String> ignoredIndexNames;
  private final Set<String> usedIndexNames;

  public IndexNameFilter(final Set<String> ignoredIndexes, final Set<String> usedIndexes){
    this.ignoredIndexNames = ignoredIndexes;
    this.usedIndexNames = usedIndexes;
  }
  
  public boolean accepts(final MinetraIndexIf xi){
    if(xi.isCorrupt()) return false;

    
    if(this.usedIndexNames == null){
      return ignoredIndexNames.contains(xi.getName()) == false;
    } else {
      if(usedIndexNames.contains(xi.getName()))
        return ignoredIndexNames.contains(xi.getName()) == false;
      else
        return false;
    }
  }

}
