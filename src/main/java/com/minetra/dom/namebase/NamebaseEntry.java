/*
 * Gives NamebaseEntryStore's record accessors a concrete type that wraps one entry at a page and
 * slot.
 */
package com.minetra.dom.namebase;

import com.minetra.kernel.Page;

/**
 * One name of a regular namebase with its code, chained to the next entry of its hash bucket. The
 * record layout and its accessors are in NamebaseEntryStore.
 */
final class NamebaseEntry extends NamebaseEntryStore
{
  NamebaseEntry(Page page, int slot)
  {
    super(page, slot);
  }
}
