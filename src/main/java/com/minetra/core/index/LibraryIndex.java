/*
 * Common base for indexes over library children whose stored value is the node's page-and-slot
 * reference, ORed with a two-bit node type tag when option 0x40 is set. Writes go through
 * getIndexValue, which picks the tagged or untagged form. Reads go through ValueReader, which
 * strips the tag from each value and decodes it to a DOM node type; lookups, range iterators and
 * node iterators all wrap their results in it. Subclasses supply keyOf, which decides each node's
 * key.
 */
package com.minetra.core.index;

import com.google.common.collect.ImmutableSet;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.Pair;

import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Node;

public abstract class LibraryIndex
  extends MinetraIndex
{
  LibraryIndex(Page page, int slot)
  {
    super(page, slot);
  }
  
  /**
   * Immutable, so callers of getDefaultNodeTypes cannot change it.
   */
  private static final Set<Integer> supportedNodeTypes = ImmutableSet.of(
    Integer.valueOf(5), Integer.valueOf(9), Integer.valueOf(10));
  
  public boolean storesTypeTags() { return (getOptions() & 0x40) != 0;
  }
  
  public String toString() {
    return "Library index";
  }
  

  // The two low bits of a stored value hold the node type.
  public static final long stripTypeBits(long value)
  {
    // Shifting right then left clears the two tag bits: 0x1007 becomes 0x1004.
    return value >> 2 << 2;
  }
  
  protected static short typeFromBits(long value) {
    int flag = (int)(0x3 & value);
    // The mask limits flag to 0 through 3, so each case is covered; tag 0 yields type 0.
    switch (flag) {
    case 1:  return Node.DOCUMENT_NODE;
    case 2:  return MinetraNodeIf.LIBRARY_NODE;
    case 3:  return MinetraNodeIf.BLOB_NODE;
    case 0:  return 0;
    }
    return 0;
  }
  
  /**
   * These values and the mask match the literals used in getTypeBits and typeFromBits: a two-bit
   * field with mask 3.
   */
  private static final int TYPE_TAG_1 = 1;
  private static final int TYPE_TAG_2 = 2;
  private static final int TYPE_TAG_3 = 3;
  private static final int TYPE_BIT_COUNT = 2;
  private static final long TYPE_MASK = 3L;
  
  /**
   * Schema documents and catalogs are checked before the node type and get tag 0; library, blob
   * and document nodes get tags 2, 3 and 1, and any other type throws.
   */
  private static long getTypeBits(DomBasicLibraryChild node) { if ((node instanceof DomSchemaDocument)) {
      return 0L;
    }
    if ((node instanceof DomCatalog)) {
      return 0L;
    }
    switch (node.getNodeType()) {
    case MinetraNodeIf.LIBRARY_NODE:  return 2L;
    case MinetraNodeIf.BLOB_NODE:  return 3L;
    case Node.DOCUMENT_NODE:  return 1L;
    }
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "unexpected type " + node.getNodeType());
  }
  



  abstract Object keyOf(DomBasicLibraryChild node);
  



  static long getPageAndSlotOf(DomBasicLibraryChild node)
  {
    return node.getPageAndSlot();
  }
  
  long getIndexValue(DomBasicLibraryChild node) {
    if (storesTypeTags()) {
      return getTaggedValue(node);
    }
    return getPageAndSlotOf(node);
  }
  

  protected long getTaggedValue(DomBasicLibraryChild node)
  {
    // For a blob node at page-and-slot 0x2000 this yields 0x2003.
    return getPageAndSlotOf(node) | getTypeBits(node);
  }
  

  public com.minetra.dom.DomNode nodeForValue(long value, int lockType, short type)
  {
    return com.minetra.dom.DomNode.createNodeForLibraryIndex(getSession(), value, lockType, type);
  }
  


  public com.minetra.dom.DomNode lookupNode(Object key, int lockType)
  {
    ValueReader iterator = lookupValues(key, lockType);
    // Only the first value under the key is turned into a node.
    if ((iterator == null) || (!iterator.hasNextValue())) {
      return null;
    }
    return nodeForValue(iterator.nextValue(), lockType, iterator.getType());
  }
  



  public com.minetra.dom.DomNode getNode(long value, int lockType)
  {
    // Nodes are built through nodeForValue, which needs the type decoded from the tag, so these
    // untyped entry points throw.
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not get called");
  }
  
  public Iterator<com.minetra.dom.DomNode> getNodes(long value, int lockType)
  {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not get called");
  }
  
  public final void addNodeForKey(Object key, DomBasicLibraryChild child)
  {
    addPosting(toPosting(key), getIndexValue(child));
  }
  
  public final void removeNodeForKey(Object key, DomBasicLibraryChild child) {
    removeValue(toPosting(key), getIndexValue(child));
  }
  
  public final void removeValueForKey(Object key, long id) {
    if (storesTypeTags()) {
      // Bit 0x2 is the library node tag, so with tags stored this removes only an entry written
      // for a library node: id 0x1000 becomes 0x1002.
      id |= 0x2;
    }
    removeValue(toPosting(key), id);
  }
  
  public final void removeSegmentEntries(SegmentBase segment) {
    // Each stored reference is removed exactly as returned, with no tag added.
    for (Pair<Long, Object> value : getReferencesToSegment(segment)) {
      Long nodeRef = value.first;
      
      Object key = value.second;
      removeValue(toPosting(key), nodeRef.longValue());
    }
  }
  
  public ValueReader lookupValues(Object key, int lockType)
  {
    return new ValueReader(super.lookup(key, lockType));
  }
  
  KeyIterator newRangeIterator(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending)
  {
    return new KeyIterator(super.createIterator(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending));
  }
  

  protected com.minetra.dom.DomNodeIterator wrapIterator(ValueIterator iterator, int lockType, Object key)
  {
    // Value readers get an iterator that reports each node's type from its tag.
    if ((iterator instanceof ValueReader)) {
      return new TypedNodeIterator((ValueReader)iterator, lockType, key);
    }
    return super.wrapIterator(iterator, lockType, key);
  }
  
  final DomVisitorBase createPostingBuilder(IndexCache cache) {
    return new DomVisitorBase() {
      private final IndexCreator creator = LibraryIndex.this.getCreator(cache);
      
      void visit(DomBasicLibraryChild node) {
        // Nodes whose key is null are left out of the index.
        Object key = LibraryIndex.this.keyOf(node);
        if (key == null) {
          return;
        }
        long value = LibraryIndex.this.getIndexValue(node);
        this.creator.insertKey(PostingSimple.fromKey(key), value);
      }
    };
  }
  
  public Set<Integer> getDefaultNodeTypes() {
    return supportedNodeTypes;
  }
  
  public boolean isContentIndex() {
    return false;
  }
  
  public ValueIterator lookup(Object key, int lockType) {
    return lookupValues(key, lockType);
  }
  
  IndexIterator createIterator(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
    return newRangeIterator(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending);
  }
  
  public MinetraNodeIf getNodeByKey(Object key, int lockType) {
    return lookupNode(key, lockType);
  }
  
  /**
   * Wraps a value iterator so callers see untagged references and can ask for the tag's type.
   * Calls must run hasNextValue, then nextValue, then getType or getRawValue; currentValue holds
   * -1 between the first two, and the assertions check that order.
   */
  public static final class ValueReader
    implements ValueIterator
  {
    private final ValueIterator delegate;
    private long currentValue;
    
    public ValueReader(ValueIterator iter)
    {
      this.currentValue = -1L;
      // A null delegate becomes an empty iterator, so a missing result reads as no values.
      this.delegate = (iter != null ? iter : EmptyIterators.emptyScoredIterator);
    }
    
    public boolean hasNextValue() {
      this.currentValue = -1L;
      return this.delegate.hasNextValue();
    }
    
    public long nextValue() {
      assert (this.currentValue == -1L);
      this.currentValue = this.delegate.nextValue();
      return LibraryIndex.stripTypeBits(this.currentValue);
    }
    
    public short getType() {
      assert (this.currentValue != -1L);
      return LibraryIndex.typeFromBits(this.currentValue);
    }
    
    public long getRawValue() {
      assert (this.currentValue != -1L);
      return this.currentValue;
    }
  }
  



  /**
   * Wraps a range iterator so the values under each key pass through ValueReader and lose their
   * tag bits.
   */
  private static final class KeyIterator
    implements IndexIterator
  {
    private final IndexIterator delegate;
    



    private KeyIterator(IndexIterator iterator)
    {
      this.delegate = (iterator != null ? iterator : EmptyIterators.emptyObjectIterator);
    }
    
    public boolean hasNext() {
      return this.delegate.hasNext();
    }
    
    public Object next() {
      return this.delegate.next();
    }
    
    public ValueIterator getValues() {
      // Lock type 0 is used when none is given.
      return getValues(0);
    }
    
    public ValueIterator getValues(int lockType) {
      return new LibraryIndex.ValueReader(this.delegate.getValues(lockType));
    }
  }
  
  private final class TypedNodeIterator extends BaseIndex2.NodeIterator2 {
    private final LibraryIndex.ValueReader valueIterator;
    
    TypedNodeIterator(LibraryIndex.ValueReader iterator, int lockType, Object key) {
      super(iterator, lockType, key);
      this.valueIterator = iterator;
    }
    
    /**
     * Reports the type of the value most recently read.
     */
    public short getNodeType() {
      return this.valueIterator.getType();
    }
  }
}
