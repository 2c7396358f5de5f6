package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract superclass for our generic array objects.
 */ 
abstract class PersistentArray extends StoredObject
{
    /**
     * Creates an instance of this class that wraps around the object in the given slot.
     *
     * @param page  The page on which the object is stored.
     * @param slot  The slot of the object.
     */
    PersistentArray(Page page, int slot)
    {
      super(page, slot);
    }

    /**
     * Wraps the object in the given slot.
     *
     * @param page  The page on which the object is stored.
     * @param slot  The slot of the object.
     * @return Object wrapped
     */
    public static UpdateQuery wrap(Page page, int slot)
    {
      return new UpdateQuery(page, slot);
    }

    /**
     * Wraps the object in the given slot. The disambiguationType is not checked here.
     *
     * @param page  The page on which the object is stored.
     * @param slot  The slot of the object.
     * @param disambiguationType  The expected type of the object.
     * @return Object wrapped
     */
    public static UpdateQuery wrapWithType
    (
      Page page, 
      int slot, 
      int disambiguationType
    )
    {
      return new UpdateQuery(page, slot);
    }

    /**
     * <p>Allocates and returns a new array in the given document.</p>
     * @param ownerdoc The document this Array will belong to.
     * @return The newly allocated array.
     */
    public static UpdateQuery create(DomDocument ownerdoc)
    {
      // Allocates a record on the owner document's page. Only the flag byte is written here.
      Session session = ownerdoc.getSession();
      long ps = allocateObject
      (
        session, 
        ownerdoc.getPageid(), 
        3
      );
      Page page = getPageFromPS(session, ps);
      int slot = getSlotFromPS(ps);
      byte[] data = page.getDataReadWrite();

      // store the flag byte
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      // 0x7F is positive, so a fresh record never passes the data[start] <= -127 forwarding test
      // used by the readers below.
      data[start] = 0x7F;
      return new UpdateQuery(page, slot);
    }

    // gets the document that owns this node
    DomDocument getOwnerDocument()
    {
      // The owner document is always taken from slot 0 of the page named by the owner id.
      long id = getOwnerId();
      Page page = getSession().getPage(id);
      return DomDocument.newDomDocument(page, 0);
    }

    private static int getLegacyHeaderSize(byte[] data, int start)
    {
      return 0;
    }
    
    private static boolean isFlagless(byte[] data, int start)
    {
      return false;
    }
    
    private boolean isReserved()
    {
      return false;
    }

    /**
     * The flag is one byte in every record, so the packed capacity begins at start + 1 and the
     * packed root difference follows it.
     */
    private static int getFlagSize(byte[] data, int start)
    {
      return 1;
    }

    // returns the capacity (in elements) of this array (the maximum number of elements the array can hold without
    // being expanded first)
    int getCapacity()
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      // The slot table entry at offset holds the record's start, and the two bytes before it hold
      // its end. An empty or inverted range raises error 104.
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // follow a forwarded object to its actual location
      if(data[start] <= -127)
      {
        long ps;
        if(data[start] == ((byte)-128))
        {
          ps = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
        }
        else
        {
          ps = getForwardedOid();
        }
        slotpage = getPageFromPS(ps);
        data = slotpage.getDataReadOnly();
        slot = StoredObject.getSlotFromPS(ps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
	int fs = start;
      fs += PersistentArray.getFlagSize(data, start);
      // The capacity is the packed int right after the flag byte.
      return StoredObject.unpackInt(data, fs);
    }
    
    // expands the capacity of this array.
    private void expandCapacity()
    {
      // find out how many elements this array can currently hold and the oid of the tree structure that holds them all
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // follow a forwarded object to its actual location
      if(data[start] <= -127)
      {
        long ps;
        if(data[start] == ((byte)-128))
        {
          ps = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
        }
        else
        {
          ps = getForwardedOid();
        }
        slotpage = getPageFromPS(ps);
        data = slotpage.getDataReadWrite();
        slot = StoredObject.getSlotFromPS(ps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
	int fs = start;
      fs += PersistentArray.getFlagSize(data, start);
      int capacity = StoredObject.unpackInt(data, fs);
      int capacitylen = packedIntLen(data, fs);
      long rootdiff = StoredObject.unpackLong(data, fs + capacitylen);
      // A stored root difference of 0 means there is no tree yet. Otherwise it is relative to this
      // object's own page-and-slot, so a new root has to be re-encoded against that same base.
      long root = (rootdiff == 0) ? 0 : getPageAndSlot() + StoredObject.getRelDiff(rootdiff);
      
      // expand the capacity of the array
      // notice: we add a fixed amount of 32 slots instead of using a percentage
      int newcapacity = capacity + 32;
      // The capacity grows by a fixed 32, e.g. 64 becomes 96. rel records the field's position
      // inside the record, because the record may sit elsewhere once the tree has grown.
      int rel = fs - start;
      // extendArrayCapacity is given the old capacity and root. It can touch other pages, so the
      // record is located again below rather than reusing data, slot and start.
      long newroot = extendArrayCapacity(capacity, root);
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // follow a forwarded object to its actual location
      if(data[start] <= -127)
      {
        long ps;
        if(data[start] == ((byte)-128))
        {
          ps = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
        }
        else
        {
          ps = getForwardedOid();
        }
        slotpage = getPageFromPS(ps);
        data = slotpage.getDataReadWrite();
        slot = StoredObject.getSlotFromPS(ps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
	// Restore the field position from its offset within the record.
	fs = start + rel;
      long newrootdiff = StoredObject.getAbsDiff(newroot - getPageAndSlot());
      // Capacity and root difference are both packed with variable width, so the new encoding can
      // be shorter or longer than the old one. The record is shrunk or enlarged by the difference
      // before the new values are written.
      int oldlen = capacitylen + packedLongLen(rootdiff);

      int newcapacitylen = StoredObject.packedLongLen(newcapacity);
      int len = newcapacitylen + StoredObject.packedLongLen(newrootdiff);
      if(len < oldlen)
      {
        // shrink the data part of the object
        shrinkObject(data, slot, fs, oldlen - len);
      }
      else if(len > oldlen)
      {
        // enlarge the data part of the object
        if(enlarge(data, slot, fs, len - oldlen))
        {
          // if the object as a whole has to be moved to another page,
          // we have to recompute all pointers and indexes
          int relative = fs - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          // follow a forwarded object to its actual location
          if(data[start] <= -127)
          {
            long ps;
            if(data[start] == ((byte)-128))
            {
              ps = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
              ps = getForwardedOid();
            }
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
	    // The record moved, so fs is rebuilt from its offset within the record at the new
	    // location.
	    fs = start + relative;
        }
      }
      
      // store the new capacity in the data page
      StoredObject.packInt(data, fs, newcapacity);
      // The root difference goes directly after the new capacity bytes, the layout every reader
      // expects.
      StoredObject.packLong(data, fs + newcapacitylen, newrootdiff);
    }
    
    // ensures that the array can hold at least the given number of elements without being expanded first
    // expands this array if necessary to achieve this
    void ensureCapacity(int capacity)
    {
      // Each pass adds 32 and re-reads the capacity. From 32, asking for 70 runs twice (64, then
      // 96). A request at or below the current capacity changes nothing.
      while(getCapacity() < capacity)
      {
        expandCapacity();
      }
    }
    
    // returns the given element of this array, or null if that element of the array is null or does not exist
    EditOperation getElement(int index)
    {
      long id;
      // find out how many elements this array can currently hold and the oid of the tree structure that holds them all
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // follow a forwarded object to its actual location
      if(data[start] <= -127)
      {
        long ps;
        if(data[start] == ((byte)-128))
        {
          ps = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
        }
        else
        {
          ps = getForwardedOid();
        }
        slotpage = getPageFromPS(ps);
        data = slotpage.getDataReadOnly();
        slot = StoredObject.getSlotFromPS(ps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
	int fs = start;
      fs += PersistentArray.getFlagSize(data, start);
      int capacity = StoredObject.unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      long root = StoredObject.unpackLong(data, fs);
      if(root != 0) root = getPageAndSlot() + StoredObject.getRelDiff(root);

      // find the array entry with the specified index
      id = getPackedArrayEntry(capacity, root, index);
      // An entry id of 0 marks an empty element.
      if(id == 0)
      {
        return null;
      }
      else
      {
        // found entry
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return EditOperation.read(idpage, idslot);
      }
    }
    
    // sets the given element of this array.
    void setElement(int index, EditOperation value)
    {
      long id;
      // find out how many elements this array can currently hold and the oid of the tree structure that holds them all
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // follow a forwarded object to its actual location
      if(data[start] <= -127)
      {
        long ps;
        if(data[start] == ((byte)-128))
        {
          ps = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
        }
        else
        {
          ps = getForwardedOid();
        }
        slotpage = getPageFromPS(ps);
        data = slotpage.getDataReadOnly();
        slot = StoredObject.getSlotFromPS(ps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
	int fs = start;
      fs += PersistentArray.getFlagSize(data, start);
      int capacity = StoredObject.unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      long root = StoredObject.unpackLong(data, fs);
      if(root != 0) root = getPageAndSlot() + StoredObject.getRelDiff(root);

      // set the array entry with the specified index
      id = (value == null) ? 0 : value.getPageAndSlot();
      // A null value is stored as id 0, which getElement reads back as null. This method never
      // grows the array; deserializeFields calls ensureCapacity before storing elements.
      setPackedArrayEntry(capacity, root, index, id);
    }

    // internal method that deletes all the nodes of the tree structure that holds the elements of this array.
    private void deleteNodes()
    {
      // find out how many elements this array can currently hold and the oid of the tree structure that holds them all
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // follow a forwarded object to its actual location
      if(data[start] <= -127)
      {
        long ps;
        if(data[start] == ((byte)-128))
        {
          ps = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
        }
        else
        {
          ps = getForwardedOid();
        }
        slotpage = getPageFromPS(ps);
        data = slotpage.getDataReadOnly();
        slot = StoredObject.getSlotFromPS(ps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
	int fs = start;
      fs += PersistentArray.getFlagSize(data, start);
      int capacity = StoredObject.unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      long root = StoredObject.unpackLong(data, fs);
      if(root != 0) root = getPageAndSlot() + StoredObject.getRelDiff(root);

      // delete the tree structure
      deleteArrayNodes(capacity, root);
    }
    
    @Override
    protected void deleteAnyArrayNodes()
    {
      deleteNodes();
    }
    
    //////////////////////////////////////////////////////////////////////////
    ////////////////////////// Methods from StoredObject /////////////////////
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Return a duplicate of this array, stored in the given session.
     * 
     * @param session the session in which the new array should be stored
     * @return A duplicate of this array
     */
    public UpdateQuery duplicate(Session session)
    {
      Page origPage = getPage();
      // The page is flushed before it is fetched through the given session, so that session sees
      // the current bytes. The result wraps the same page id and slot; nothing new is allocated
      // here.
      origPage.flush();
      // clone the object at the highest level
      Page clonePage = session.getPage(origPage.getPageId());
      return PersistentArray.wrap(clonePage, getSlot());
    }
 
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
      int type;
      int capacity;
      long id;
      EditOperation object;

      // write the flag byte of the array
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // follow a forwarded object to its actual location
      if(data[start] <= -127)
      {
        long ps2;
        if(data[start] == ((byte)-128))
        {
          ps2 = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
        }
        else
        {
          ps2 = getForwardedOid();
        }
        slotpage = getPageFromPS(ps2);
        data = slotpage.getDataReadOnly();
        slot = StoredObject.getSlotFromPS(ps2);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
	int fs = start;
      // isFlagless always returns false, so the flag byte is always written first.
      // deserializeFields reads it back with readByte.
      if(!PersistentArray.isFlagless(data, start))
      {
          type = data[fs];
          serializer.writeByte((byte) type);
          fs += 1;
      }
      capacity = StoredObject.unpackInt(data, fs);
      fs += packedIntLen(capacity);
      long rootdiff = StoredObject.unpackLong(data, fs);
      int len = packedLongLen(rootdiff);

      // write the capacity of the array
      long root = (rootdiff == 0) ? 0 : getPageAndSlot() + StoredObject.getRelDiff(rootdiff);
      // Stream order is the flag byte, the capacity as an int, then exactly capacity objects, one
      // per slot. Empty slots are written as null. deserializeFields relies on this order.
      serializer.writeInt(capacity);
    
      // write the contents of the array
      for(int i = 0; i < capacity; i++)
      {
        id = getPackedArrayEntry(capacity, root, i);
        if(id == 0)
        {
          object = null;
        }
        else
        {
          // found entry
          Page idpage = getPageFromPS(id);
          int idslot = getSlotFromPS(id);
          object = EditOperation.read(idpage, idslot);
        }
        serializer.writeObject(object);
      }

      // do post serialization actions and return
      serializePostProcess(serializer);
      return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      // read the flag byte of the array
      byte[] flags = new byte[1];
      int[] bytepos = new int[1];
      flags[0] = deserializer.readByte();
      bytepos[0] = 0;
      Session session = deserializer.getSession();
      StoredObject owner = deserializer.currentOwner();
      // The copy gets a new record on the current owner's page, not this object's old location.
      long ps = allocateObject
      (
        session, 
        owner.getPageid(), 
        3
      );
      Page page = getPageFromPS(session, ps);
      int slot = getSlotFromPS(ps);
      byte[] data = page.getDataReadWrite();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      for(int i = 0; i < 1; i++)
        data[start + i] = flags[i];

      // initialize this array as a real PersistentArray object
      this.setPageAndSlot(page, slot);
      
      // read the capacity of the array and ensure we also have the slots available
      int capacity = deserializer.readInt();
      // This must follow setPageAndSlot, because ensureCapacity and setElement find the record
      // through getPage and getSlot.
      ensureCapacity(capacity);
      
      // read the contents of the array
      for(int i = 0; i < capacity; i++)
      {
        int type = deserializer.readByte();
        // A type byte of -128 stands for an empty element. Skipping it leaves that entry at 0,
        // which reads back as null.
        if(type == ((byte)-128))
        {
          continue;
        }
        EditOperation object = EditOperation.create(null, 0, type);
            deserializer.readObject(object);
        setElement(i, object);
      }

      // do post deserialization actions and return
      deserializePostProcess(deserializer);
      return stack;
    }
    
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
      // find out how many elements this array can currently hold and the oid of the tree structure that holds them all
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // follow a forwarded object to its actual location
      if(data[start] <= -127)
      {
        long ps;
        if(data[start] == ((byte)-128))
        {
          ps = getPageAndSlot() + StoredObject.getRelDiff(unpackLong(data, start + 1));
        }
        else
        {
          ps = getForwardedOid();
        }
        slotpage = getPageFromPS(ps);
        data = slotpage.getDataReadOnly();
        slot = StoredObject.getSlotFromPS(ps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
	int fs = start;
      fs += PersistentArray.getFlagSize(data, start);
      int capacity = StoredObject.unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      long root = StoredObject.unpackLong(data, fs);
      if(root != 0) root = getPageAndSlot() + StoredObject.getRelDiff(root);
      addPackedArrayNodes(seen, capacity, root);

      // add references to all contents if any
      for(int i = 0; i < capacity; i++)
      {
        EditOperation object = getElement(i);
        this.addReference(seen, objectsToProcess, object);
      }

      // add possible references to non-XOD objects
      this.addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(Session session)
    {
      return this.duplicate(session);
    }
 }
