/*
 * Implements List<Long> over a primitive long array, so values are stored unboxed and are boxed
 * only when read out through get, the iterators or toArray. The array is the capacity and size
 * counts its used prefix; each insert goes through ensureCapacity first, and each removal shifts
 * the tail left with System.arraycopy. Lookups such as contains, remove(Object) and indexOf match
 * only Long arguments, so an Integer 5 never equals a stored 5L. Serialization writes the array
 * trimmed to size and rebuilds size from its length on read.
 */
package com.minetra.core.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * A {@link List} of {@link Long} values, backed by a primitive long array.
 */
public class ArrayListLong implements Serializable, List<Long>, RandomAccess
{

  private static final long serialVersionUID = 1;

  /**
   * Slots from size up to data.length are spare capacity, and their contents are ignored.
   */
  private long[] data;
  /**
   * Transient because readObject recomputes it from data.length after writeObject has trimmed the
   * array.
   */
  private transient int size;

  /**
   * Constructs an empty list with the specified initial capacity.
   * 
   * @param initialCapacity
   *          the initial capacity of the list
   */
  public ArrayListLong(int initialCapacity)
  {
    data = new long[initialCapacity];
  }

  /**
   * Constructs an empty list with an initial capacity of ten.
   */
  public ArrayListLong()
  {
    this(10);
  }

  private void ensureCapacity(int minCapacity)
  {
    int oldCapacity = data.length;
    if (minCapacity > oldCapacity) {
      // Grows by half plus one so that a zero-capacity array still grows: 0 becomes 1 and 10
      // becomes 16. If that is still short, as when addAll brings 100 elements into capacity 10,
      // the new capacity is exactly minCapacity.
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      data = Arrays.copyOf(data, newCapacity);
    }
  }

  public int size()
  {
    return size;
  }

  public boolean isEmpty()
  {
    return size == 0;
  }

  public boolean contains(Object o)
  {
    // Only Long arguments can match; any other type, and null, gives false.
    if (o instanceof Long) {
      long value = ((Long) o).longValue();
      for (int i = 0; i < size; i++) {
        if (data[i] == value)
          return true;
      }
    }
    return false;
  }

  public Iterator<Long> iterator()
  {
    return new Iterator<Long>() {

      private int index;

      public boolean hasNext()
      {
        return index < size;
      }

      public Long next()
      {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return data[index++];
      }

      public void remove()
      {
        if (index == 0) {
          throw new IllegalStateException();
        }
        // Steps index back after removing the element just returned, so the next call to next()
        // returns the value that slid into its place.
        ArrayListLong.this.remove(--index);
      }
    };
  }

  public Object[] toArray()
  {
    Object[] array = new Object[size];
    copyDataInto(array);
    return array;
  }

  public <T> T[] toArray(T[] a)
  {
    if (a.length < size) {
      // Make a new array of a's runtime type, but my contents:
      a = newArray(a, size);
    }
    copyDataInto(a);
    return a;
  }

  private static <T> T[] newArray(T[] a, int size)
  {
    @SuppressWarnings("unchecked")
    T[] newArray = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
    return newArray;
  }

  private void copyDataInto(Object[] array)
  {
    for (int i = 0; i < size; i++) {
      // Each long is autoboxed to Long here, so the target array must accept Long values or the
      // store throws ArrayStoreException.
      array[i] = data[i];
    }
  }

  public boolean add(Long e)
  {
    ensureCapacity(size + 1);
    // Unboxing e means a null argument throws NullPointerException before size changes.
    data[size++] = e;
    return true;
  }

  public boolean remove(Object o)
  {
    if (o instanceof Long) {
      long value = ((Long) o).longValue();
      for (int i = 0; i < size; i++) {
        if (data[i] == value) {
          // Removes only the first match, shifting every later element one slot left.
          System.arraycopy(data, i + 1, data, i, size - (i + 1));
          size--;
          return true;
        }
      }
    }
    return false;
  }

  public boolean containsAll(Collection<?> c)
  {
    for (Object e : c) {
      if (!contains(e))
        return false;
    }
    return true;
  }

  public boolean addAll(Collection<? extends Long> c)
  {
    int csize = c.size();
    // Room is reserved from c.size() before iterating, so the collection must yield exactly that
    // many elements.
    ensureCapacity(size + csize);
    int index = size;
    for (Long l : c) {
      data[index++] = l;
    }
    size = index;
    return csize != 0;
  }

  public boolean addAll(int index, Collection<? extends Long> c)
  {
    int csize = c.size();
    ensureCapacity(size + csize);
    // Opens a gap of csize slots at index before filling it: adding [8, 9] at index 1 of [1, 2, 3]
    // moves 2 and 3 to slots 3 and 4 and gives [1, 8, 9, 2, 3].
    System.arraycopy(data, index, data, index + csize, size - index);

    for (Long l : c) {
      data[index++] = l;
    }
    size += csize;
    return csize != 0;
  }

  public boolean removeAll(Collection<?> c)
  {
    return filterElements(c, false);
  }

  public boolean retainAll(Collection<?> c)
  {
    return filterElements(c, true);
  }

  /** Keeps only the elements whose membership in the collection equals retain. */
  private boolean filterElements(Collection<?> elements, boolean retain)
  {
    int writeIndex = 0;
    for (int readIndex = 0; readIndex < size; readIndex++) {
      // data[readIndex] is boxed, so membership is decided by the given collection's contains on a
      // Long. Compacts in place because writeIndex never passes readIndex.
      if (elements.contains(data[readIndex]) == retain) {
        data[writeIndex++] = data[readIndex];
      }
    }
    boolean modified = writeIndex != size;
    size = writeIndex;
    return modified;
  }

  public void clear()
  {
    // Only the count is reset; old values stay in the array until later adds overwrite them.
    size = 0;
  }

  public Long get(int index)
  {
    // Only the upper bound is checked here; a negative index fails on the array access below with
    // the same exception type.
    if (index >= size)
      throw new ArrayIndexOutOfBoundsException(index);
    return data[index];
  }

  public Long set(int index, Long element)
  {
    // get validates the index and captures the old value before the overwrite.
    Long old = get(index);
    data[index] = element.longValue();
    return old;
  }

  public void add(int index, Long element)
  {
    // An index equal to size is allowed and appends at the end.
    if (index > size)
      throw new ArrayIndexOutOfBoundsException(index);
    ensureCapacity(size + 1);
    System.arraycopy(data, index, data, index + 1, size - index);
    data[index] = element.longValue();
    size++;
  }

  public Long remove(int index)
  {
    Long old = get(index);
    // For [4, 5, 6], remove(0) copies 5 and 6 into slots 0 and 1 and drops size to 2.
    System.arraycopy(data, index + 1, data, index, size - (index + 1));
    size--;
    return old;
  }

  public int indexOf(Object o)
  {
    if (o instanceof Long) {
      Long value = (Long) o;
      for (int i = 0; i < size; i++) {
        // The comparison unboxes value, so elements match by numeric value, not by Long identity.
        if (data[i] == value)
          return i;
      }
    }
    return -1;

  }

  public int lastIndexOf(Object o)
  {
    if (o instanceof Long) {
      Long value = (Long) o;
      for (int i = size - 1; i >= 0; i--) {
        if (data[i] == value)
          return i;
      }
    }
    return -1;
  }

  public ListIterator<Long> listIterator()
  {
    return listIterator(0);
  }

  public ListIterator<Long> listIterator(final int start)
  {
    return new ListIterator<Long>() {

      private int index = start, // index for next call to next()
      lastIndex = -1; // index of the element last returned, or -1

      public boolean hasNext()
      {
        return index < size;
      }

      public Long next()
      {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        lastIndex = index++;
        return data[lastIndex];
      }

      public boolean hasPrevious()
      {
        return index > 0;
      }

      public Long previous()
      {
        if (!hasPrevious()) {
          throw new NoSuchElementException();
        }
        lastIndex = --index;
        return data[lastIndex];
      }

      public int nextIndex()
      {
        return index;
      }

      public int previousIndex()
      {
        return index - 1;
      }

      public void remove()
      {
        if (lastIndex == -1) {
          throw new IllegalStateException();
        }
        ArrayListLong.this.remove(lastIndex);
        // After next() the removed element sat before the cursor, so index moves back one; after
        // previous() lastIndex equals index and the cursor stays.
        if (lastIndex < index)
          index--;
        lastIndex = -1;
      }

      public void set(Long e)
      {
        if (lastIndex == -1) {
          throw new IllegalStateException();
        }
        ArrayListLong.this.set(lastIndex, e);
      }

      public void add(Long e)
      {
        // Inserts at the cursor and moves past it, so a following next() returns the element it
        // would have returned anyway; clearing lastIndex makes remove and set throw until next or
        // previous is called again.
        ArrayListLong.this.add(index++, e);
        lastIndex = -1;
      }

    };
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   * 
   * {@inheritDoc}
   */
  public List<Long> subList(int fromIndex, int toIndex)
  {
    throw new UnsupportedOperationException();
  }

  private void writeObject(ObjectOutputStream s) throws IOException
  {
    // Trims the live list's own array so that the serialized array length equals size, which
    // readObject relies on.
    trimToSize();
    s.defaultWriteObject();
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
  {
    s.defaultReadObject();
    // Holds because the written array was trimmed to exactly size elements.
    size = data.length;
  }

  private void trimToSize()
  {
    if (size < data.length) {
      data = Arrays.copyOfRange(data, 0, size);
    }
  }

  public String toString()
  {
    // The empty case must return early because the loop below appends data[0] before checking for
    // the end.
    if (size == 0)
      return "[]";
    StringBuilder buf = new StringBuilder();
    buf.append('[');
    for (int i = 0;;) {
      buf.append(data[i++]);
      if (i == size)
        break;
      buf.append(", ");
    }
    buf.append(']');
    return buf.toString();
  }

}
