package com.minetra.kernel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ItemListTest {

    private static CachedPage page(long id) {
        return CachedPage.create(id, 64, null);
    }

    @Test
    void pagesLeaveInAppendOrderAndCanBeRemovedAnywhere() {
        ItemList list = new ItemList();
        assertTrue(list.isEmpty());
        CachedPage a = page(1), b = page(2), c = page(3);
        list.append(a);
        list.append(b);
        list.append(c);
        assertSame(a, list.getHead());

        // Removing from the middle relinks the neighbours.
        list.remove(b);
        assertSame(c, a.getNext());
        assertSame(a, c.getPrev());
        assertNull(b.getNext());
        assertNull(b.getPrev());

        // Removing the head moves it on; the removed page can be appended again at the end.
        list.remove(a);
        assertSame(c, list.getHead());
        assertNull(c.getPrev());
        list.append(a);
        assertSame(c, list.getHead());
        assertSame(a, c.getNext());

        list.remove(c);
        list.remove(a);
        assertTrue(list.isEmpty());
        assertNull(list.getHead());
    }

    @Test
    void aSinglePageIsBothHeadAndTail() {
        ItemList list = new ItemList();
        CachedPage a = page(5);
        list.append(a);
        assertFalse(list.isEmpty());
        assertNull(a.getNext());
        list.remove(a);
        assertTrue(list.isEmpty());
        list.append(page(6));
        assertFalse(list.isEmpty());
    }
}
