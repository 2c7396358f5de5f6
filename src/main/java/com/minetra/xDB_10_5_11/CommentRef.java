/*
 * Builds key/value records for a library child, optionally chained to a following record through
 * the value-record link. copyTo rebuilds the whole chain under a new owner by recursing down that
 * link, so each record in the chain is copied.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.Page;

class CommentRef extends KeyValueRecord {

    CommentRef(Page page, int countI) {
        super(page, countI);
    }

    static CommentRef createWithNext(DomLibraryChild owner, String key, String value, boolean deleted, CommentRef next) {
        CommentRef edit = create(owner, key, value, deleted);
        if (next != null) {
            edit.setValueRecord(next);
        }
        return edit;
    }

    CommentRef copyTo(DomLibraryChild owner) {
        CommentRef edit = create(owner, getKeyString(), getValueString(), isDeleted());
        CommentRef next = getValueRecord();
        if (next != null) {
            edit.setValueRecord(next.copyTo(owner));
        }
        return edit;
    }
}
