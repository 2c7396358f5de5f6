/*
 * Abstract key stored at a page slot; subclasses supply its key type and key copy operations.
 */
package com.minetra.core.index;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;

abstract class KeyNode extends StoredObject
{

    abstract int getKeyType();

    KeyNode(Page page, int slot)
    {
        super(page, slot);
    }

    abstract KeyNode copyKey();

    abstract void copyFrom(KeyNode keynode);
}
