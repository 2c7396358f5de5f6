/*
 * Indexes library children by name: keyOf returns each node's getName result. Creation rejects
 * version info, sets option 0x40 before allocating the record, then initializes it with no
 * external configuration.
 */
package com.minetra.core.index;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibraryChild;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;

public class LibraryNameIndex
  extends IndexRecordBase
{
  LibraryNameIndex(Page page, int slot)
  {
    super(page, slot);
  }
  
  static LibraryNameIndex create(DomLibraryChild context, String name, int options)
  {
    // Version info is refused up front, before any record is allocated.
    if ((options & MinetraIndexIf.VERSION_INFO) != 0) { throw new UnsupportedOperationException("Version info not supported for this index type.");
    }
    LibraryNameIndex index = 
    


      allocate(context, 3, name, options | 0x40);
    
    index.initializeWithConfig(context, (MinetraExternalIndexConfigurationIf)null);
    return index;
  }
  


  Object keyOf(DomBasicLibraryChild node)
  {
    return getNodeName(node);
  }
  
  String getNodeName(DomBasicLibraryChild node) {
    return node.getName();
  }
  


  public String toString()
  {
    return "Library name index";
  }
  
  public int getType() {
    return 2;
  }
  

  String getTypeName()
  {
    return "librarynameindex";
  }
}
