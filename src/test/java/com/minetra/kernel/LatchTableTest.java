/*
 * Exercises the per-page latch table. Read holds on one page share a single latch object and are
 * counted. A write hold excludes readers and writers on its own page only. A sole reader may
 * upgrade to a write hold and back. release() reports true only for a write hold, as the
 * assertions here show.
 */
package com.minetra.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class LatchTableTest {

    @Test
    void writerWaitsUntilTheLastReaderOfThePageHasLeft() throws Exception {
        LatchTable table = new LatchTable();
        LatchTable.Latch first = table.acquireRead(7L);
        LatchTable.Latch second = table.acquireRead(7L);
        assertSame(first, second);
        assertTrue(table.isReadLocked(7L));

        // The started latch only tells the main thread that the writer thread runs; it does not
        // prove the writer is already blocked in acquireWrite, hence the sleep below.
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean written = new AtomicBoolean();
        Thread writer = new Thread(() -> {
            started.countDown();
            LatchTable.Latch latch = table.acquireWrite(7L);
            written.set(true);
            latch.release();
        });
        writer.start();
        started.await();

        assertFalse(first.release());
        // The sleep gives the writer time to reach acquireWrite; if one released read hold had
        // freed the page, written would already be true.
        Thread.sleep(100);
        assertFalse(written.get(), "one reader still holds the page");
        // Dropping the last read hold must wake the blocked writer; the join is bounded to ten
        // seconds, so a lost wake-up fails the next assertion instead of hanging.
        assertFalse(second.release());
        writer.join(TimeUnit.SECONDS.toMillis(10));
        assertTrue(written.get());
        // The writer released its own latch, so page 7 ends with no holder at all.
        assertFalse(table.isWriteLocked(7L));
    }

    @Test
    void aWriteLatchExcludesReadersAndOtherWritersAndReportsItsRelease() {
        LatchTable table = new LatchTable();
        LatchTable.Latch latch = table.acquireWrite(3L);
        assertTrue(table.isWriteLocked(3L));
        assertNull(table.tryAcquireRead(3L));
        assertNull(table.tryAcquireWrite(3L));
        assertNotNull(table.tryAcquireWrite(4L), "another page has its own latch");

        assertTrue(latch.release());
        assertFalse(table.isWriteLocked(3L));
        assertNotNull(table.tryAcquireRead(3L));
    }

    @Test
    void onlyASoleReaderUpgradesAndADowngradeLeavesOneReadHold() {
        LatchTable table = new LatchTable();
        LatchTable.Latch latch = table.acquireRead(9L);
        LatchTable.Latch other = table.acquireRead(9L);
        // With a second read hold on page 9 the upgrade is refused and returns false rather than
        // waiting.
        assertFalse(latch.tryUpgrade());
        other.release();

        assertTrue(latch.tryUpgrade());
        assertTrue(table.isWriteLocked(9L));
        // After the downgrade one read hold remains, so the single release below frees the page
        // and reports false.
        latch.downgrade();
        assertFalse(table.isWriteLocked(9L));
        assertTrue(table.isReadLocked(9L));
        assertEquals(false, latch.release());
        assertFalse(table.isReadLocked(9L));
    }
}
