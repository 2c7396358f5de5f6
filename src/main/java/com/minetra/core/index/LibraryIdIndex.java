/*
 * Indexes library children by their numeric id and hands out new ids from the underlying index
 * base. Stored values carry a node type in their two low bits, which getFirstNode strips and
 * decodes before building a node. Options cannot be changed through setRawOptions here.
 * needsRebuild writes options through the superclass instead, and when version info is requested
 * it first copies every key into a freshly created concurrent index, then swaps that index's root
 * page in.
 */
package com.minetra.core.index;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.kernel.AbstractIndex;
import com.minetra.kernel.Page;

public class LibraryIdIndex
  extends AbstractIndexCell
{
  LibraryIdIndex(Page page, int slot)
  {
    super(page, slot);
  }
  
  /**
   * Bit 0x80 is rejected; bit 0x40, the bit LibraryIndex.storesTypeTags tests, is always added to
   * the stored options.
   */
  static LibraryIdIndex create(DomLibraryChild context, String name, int options)
  {
    if ((options & MinetraIndexIf.VERSION_INFO) != 0) { throw new UnsupportedOperationException("Version info not supported for this index type.");
    }
    // OR-ing in 0x40 makes storesTypeTags true, so each value written carries its node type in the
    // low two bits.
    LibraryIdIndex index = 
    
      create(context, 4, name, options | 0x40);
    
    index.initializeWithConfig(context, (MinetraExternalIndexConfigurationIf)null);
    return index;
  }
  

  public Object keyOf(DomBasicLibraryChild node)
  {
    return getNodeId(node);
  }
  
  public Long getNodeId(DomBasicLibraryChild node) {
    return node.getId();
  }
  


  int getKeyType()
  {
    return 2;
  }

  public String toString()
  {
    return "Library id index";
  }
  
  public int getType() {
    return 1;
  }
  

  public final DomNode getFirstNode(int lockType, long timeout)
  {
    long value = getIndexBase().waitForFirstNode(lockType, timeout);
    // A zero value means the index base returned no node.
    if (value == 0L) {
      return null;
    }
    // For example a stored value 0x1002 becomes page-and-slot 0x1000 with tag 2, a library node.
    return nodeForValue(stripTypeBits(value), lockType, typeFromBits(value));
  }
  

  public long getNextId()
  {
    return getIndexBase().getNextId();
  }
  
  public long peekNextId() {
    return getIndexBase().peekNextId();
  }
  
  public void pokeNextId(long id) {
    getIndexBase().pokeNextId(id);
  }
  
  String getTypeName() {
    return "libraryidindex";
  }
  


  protected void setRawOptions(int options)
  {
    // Throwing here forces option updates through needsRebuild, which calls the superclass version
    // directly.
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "method should never get called!");
  }
  

  // Without version info only the options change; otherwise all entries are
  // written again, with their node type bits, into a new concurrent index.
  boolean needsRebuild()
  {
    int newOptions = getOptions() | 0x40;
    

    if ((newDocumentNode().getOptions() & MinetraIndexIf.VERSION_INFO) == 0)
    {
      super.needsRebuild();
      super.setRawOptions(newOptions);
      return false;
    }
    

    ConcurrentIndex index = (ConcurrentIndex)getIndexBase();
    // The owner node is locked before any key is read, so the copy runs under that lock.
    index.getOwnerNode().lock(1);
    


    long rootpage = getSession().createConcurrentIndex(getSegmentRef(), 8, newOptions, true);
    


    AbstractIndex concurrentIndexRef = getSession().getConcurrentIndex(rootpage, false);
    
    MinetraIndexKeyIteratorIf keyIter = allKeys();
    while (keyIter.hasNext()) {
      Object key = keyIter.next();
      MinetraNodeIteratorIf nodes = keyIter.getNodes();
      if (nodes.hasNext())
      {


        // Only the first node under each key is copied, with its type bits added.
        DomBasicLibraryChild value = (DomBasicLibraryChild)nodes.next();
        long valueID = getTaggedValue(value);
        
        byte[] searchKey = index.createSearchKey(key, valueID, 0, 0, 8, null, true);
        
        concurrentIndexRef.putKeyBytes(searchKey, 8);
      }
    }
    
    // Options are set before the root page is reset, and both follow the full copy, so the switch
    // happens only after every key has been written.
    super.setRawOptions(newOptions);
    index.resetRootPage(rootpage);
    return true;
  }
}
