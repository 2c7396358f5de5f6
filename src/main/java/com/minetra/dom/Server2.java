/*
 * Record type that only passes page and slot to StoredNodeRecord.
 */
package com.minetra.dom;

import com.minetra.kernel.Page;

final class Server2 extends StoredNodeRecord {

    Server2(Page pg, int slot) {
        super(pg, slot);
    }
}
