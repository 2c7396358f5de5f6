/*
 * Turns an arbitrary Java iterator, supplied by a subclass, into an item sequence. Each object is
 * converted to an atomic value or, failing that, by the subclass hook; if neither works a type
 * error is thrown using the subclass's message format. Converted items are kept in a buffer so
 * that getAllValues can return the whole sequence. Items that are library child nodes are expanded
 * in place into the items produced by a LibraryChildIterator over them.
 */
package com.minetra.xquery;

import com.minetra.dom.LibraryChildNode;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xDB_10_3_0.AtomicValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ObjectSequenceIterator
    extends ResultSequence
{
   private final Object[] formatArgs;

   private final String messageFormat;

   /**
    * The buffer keeps every converted item, including ones already returned, and so grows with the
    * sequence.
    */
   private final ArrayList<Item> buffer = new ArrayList<Item>(); // values fetched so far

   private int bufferIndex; // read position inside buffer

   private LibraryChildIterator nestedIter;


   public ObjectSequenceIterator(ExprInfo info, XQueryContext context, String messageFormat, Object... formatArgs)
   {
      super(info, context);
      this.messageFormat = messageFormat;
      this.formatArgs = formatArgs;
   }


   protected abstract Iterator<?> getSequence();


   @Override
    public Item nextValue()
   {
      Item value = null;

      // An expansion in progress is finished before any further object is read.
      if (nestedIter != null)
      {
         value = nextFromNested();
         if (value != null)
            return value;
      }

      do
      {
         value = nextBuffered(); // get buffered value
         if (value == null)
         {
            value = fetchValue(); // fetchValue from sequence
            // fetchValue appends the new item to the buffer, so the index is moved past it to keep
            // nextBuffered from returning it a second time.
            ++bufferIndex; // skip returning value
         }
         if (value instanceof LibraryChildNode)
         {
            // A library child whose expansion yields nothing leaves value null, so the loop moves
            // on to the next object instead of ending the sequence.
            nestedIter = new LibraryChildIterator(getInfo(), context, true, (LibraryChildNode) value);
            // fetch (first!) value
            value = nextFromNested();
         }
         else
         {
            // anything else
            return value;
         }
      } while (value == null);
      return value;
   }


   /**
    * Returns the next buffered value, or null when the buffer is exhausted.
    */
   private Item nextBuffered()
   {
      if (bufferIndex < buffer.size())
         return buffer.get(bufferIndex++);
      else
         return null;
   }


   private Item fetchValue()
   {
      Object o = nextRawObject();
      if (o == null)
         return null;

      Item value;

      value = AtomicValue.fromObject(o, context); // atomic values...

      if (value == null)
         value = convertObject(o); // check subclass implementation

      if (value == null)
      {
         // The class name goes first so it fills {0}; the subclass arguments follow as {1} and up.
         Object[] args = new Object[formatArgs.length + 1];
         args[0] = o.getClass().getName();
         System.arraycopy(formatArgs, 0, args, 1, formatArgs.length);
         throw new MinetraXQueryTypeException(getInfo(), null, MessageFormat.format(messageFormat, args));
      }
      buffer.add(value);
      return value;
   }


   private Item nextFromNested()
   {
      Item value = nestedIter.nextValue();
      if (value == null)
         nestedIter = null;

      return value;
   }


   private Object nextRawObject()
   {
      // Null objects from the source are skipped rather than ending the sequence; only exhaustion
      // of the iterator ends it.
      for (; getSequence().hasNext();)
      {
         Object o = getSequence().next();
         if (o != null)
            return o;
      }
      return null;
   }


   /** Subclasses may convert objects that are not atomic values. */
   protected Item convertObject(Object o)
   {
      return null;
   }


   @Override
    public List<? extends Item> getAllValues()
   {
      // Drains the rest of the sequence into the buffer and returns its items with library children expanded.
      while (getSequence().hasNext())
         fetchValue();
      // The result is built from the start of the buffer, so it also includes items already
      // returned by nextValue, each library child expanded again.
      List<Item> result = new ArrayList<Item>();
      for (Item item : buffer)
      {
         if (item instanceof LibraryChildNode)
         {
            LibraryChildIterator it = new LibraryChildIterator(getInfo(), context, true, (LibraryChildNode) item);
            for (Item v = it.nextValue(); v != null; v = it.nextValue())
               result.add(v);
         }
         else
            result.add(item);
      }
      return result;
   }

}
