/*
 * Implements the named-map interface on three subclass hooks: getItems rebuilds the name-to-object
 * map, and the remove and set calls pass straight to removeItem and setItem. Every read calls
 * getItems again, so a loop over item indices rescans the items at each step.
 */
package com.minetra.dom.as;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.as.ASNamedObjectMap;
import org.w3c.dom.as.ASObject;

/**
 * Map from names to AS objects, read from the schema tree on every call. Removing and setting
 * items change the tree through removeItem and setItem.
 */
abstract class ASNamedObjectMapImpl implements ASNamedObjectMap {

    abstract Map getItems();

    abstract ASObject removeItem(String name);

    abstract ASObject setItem(ASObject arg);

    public int getLength() {
        return getItems().size();
    }

    public ASObject getNamedItem(String name) {
        return (ASObject) getItems().get(name);
    }

    /**
     * Items are taken in the map's iteration order; null for an index outside the map.
     */
    public ASObject item(int index) {
        if (index < 0) {
            return null;
        }
        // Example: with items a, b and c, index 1 gives b, while index 3 runs past the end and
        // gives null.
        Iterator values = getItems().values().iterator();
        for (int i = 0; values.hasNext(); i++) {
            Object value = values.next();
            if (i == index) {
                return (ASObject) value;
            }
        }
        return null;
    }

    public ASObject removeNamedItem(String name) {
        return removeItem(name);
    }

    public ASObject setNamedItem(ASObject arg) {
        return setItem(arg);
    }
}
