/*
 * Contract for allocating pages, marking page runs free, flushing and releasing.
 */
package com.minetra.kernel;

public interface PageAllocator {

    void markFree(long startpage, int numpages);

    void flush();

    long[] allocatePages(int numpages);

    void release();
}
