/*
 * Declares the session access, backlog update, batch fetch and release calls of an
 * index-in-construction reference.
 */
package com.minetra.kernel;

public interface IndexInConstructionRef {

    Session getSession();

    void updateToBackLog(long pageid, int slotid);

    void updateFromBackLog();

    long[] getNextBatch(int size);

    void release();
}
