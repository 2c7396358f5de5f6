/*
 * Iterates over an array of objects, descending into any element that is itself an Iterator, so
 * nested iterators at any depth yield their elements in order; null elements are skipped. A chain
 * of frames linked through next holds the iterators still being drained, and hasNext caches one
 * look-ahead value that next then hands out.
 */
package com.minetra.xquery.functions;

import com.minetra.util.BaseIterator;

import java.util.Iterator;

public final class FlatteningIterator extends BaseIterator<Object> {

   private final Object[] items;
   private int index;
   private IteratorFrame currentFrame;
   private Object pendingValue;

   public FlatteningIterator(Object[] items) {
      this.items = items;
   }

   @Override
   public boolean hasNext() {
      // Null marks exhaustion, which is why advance skips null elements: a cached null would be
      // indistinguishable from the end.
      if(this.pendingValue != null) {
         return true;
      } else {
         this.pendingValue = this.advance();
         return this.pendingValue != null;
      }
   }

   @Override
   public Object next() {
      if(this.pendingValue != null) {
         Object tmp = this.pendingValue;
         this.pendingValue = null;
         return tmp;
      } else {
         return this.advance();
      }
   }

   /**
    * Pops finished frames, pushes a frame for each nested Iterator met, and returns the first
    * element that is neither null nor an Iterator; e.g. [a, iter(b, iter(c)), d] yields a, b, c, d
    * and then null.
    */
   private Object advance() {
      Object element;
      while(true) {
         if(this.currentFrame == null) {
            if(this.items == null || this.index >= this.items.length) {
               return null;
            }

            element = this.items[this.index++];
         } else {
            Iterator<?> iterator = this.currentFrame.iterator;
            if(!iterator.hasNext()) {
               this.currentFrame = this.currentFrame.next;
               continue;
            }

            element = iterator.next();
         }

         if(element == null) {
            continue;
         }

         if(!(element instanceof Iterator)) {
            return element;
         }

         this.currentFrame = new FlatteningIterator.IteratorFrame((Iterator<?>)element, this.currentFrame);
      }
   }

   private static final class IteratorFrame {

      private final Iterator<?> iterator;
      private final FlatteningIterator.IteratorFrame next;

      private IteratorFrame(Iterator<?> iterator, FlatteningIterator.IteratorFrame next) {
         this.iterator = iterator;
         this.next = next;
      }
   }
}
