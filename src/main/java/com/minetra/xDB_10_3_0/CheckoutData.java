/*
 * Creates, streams and copies persistent checkout entries that form a singly linked chain through
 * setNextCheckout. Each new entry records a type, an id, the session's current user id and the
 * creation time in milliseconds, plus either a metadata key (type 2) or an owner node (type 1).
 * Serialization writes the owner node as its position string after the other fields.
 * Deserialization resolves that string against the deserializer's current owner. cloneChain copies
 * a whole chain into another library child, finding each owner node again by the same position.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;

final class CheckoutData extends ElementNode
{
    CheckoutData(com.minetra.kernel.Page page, int slot) {
        super(page, slot);
    }

    /**
     * Builds a type 2 entry that carries the metadata key and no owner node; the new entry links
     * to firstCheckoutData, so it sits in front of the chain that started there.
     */
    static CheckoutData createWithKey(DomBasicLibraryChild    owner,
                                      long     id,
                                      String   metadataKey,
                                      CheckoutData firstCheckoutData)
    {
        CheckoutData data = CheckoutData.create(owner,
                                                2,
                                                id,
                                                metadataKey,
                                                getCurrentUserId2(owner),
                                                currentTime());
        data.setNextCheckout(firstCheckoutData);
        return data;
    }

    /**
     * Same as createWithKey but for type 1: the key stays null and the checked-out node becomes
     * the entry's owner.
     */
    static CheckoutData createWithNode(DomBasicLibraryChild    owner,
                                       long     id,
                                       DomNode checkedOutNode,
                                       CheckoutData firstCheckoutData)
    {
        CheckoutData data = CheckoutData.create(owner,
                                                1,
                                                id,
                                                null,
                                                getCurrentUserId2(owner),
                                                currentTime());
        data.setOwner(checkedOutNode);
        data.setNextCheckout(firstCheckoutData);
        return data;
    }

    private static int getCurrentUserId2(com.minetra.dom.DomBasicLibraryChild owner)
    {
        return owner.getSession().getCurrentUserId();
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void serializePostProcess(com.minetra.core.DataStreamWriter s)
        throws java.io.IOException {
        DomNode n = getOwner();
        String position = EditOperation.getPosition(n);
        s.writeString(position);
    }

    @Override
    public void deserializePostProcess(com.minetra.core.Deserializer d)
        throws java.io.IOException {
        String position = d.readString();
        // An empty position string skips the lookup and leaves the owner as it is.
        if (position.length() != 0) {
            DomNode n = (DomNode)d.currentOwner();
            DomNode c = EditOperation.findByPosition(position, n);
            setOwner(c);
        }
    }
    /**
     * Copies this entry and, by recursion, every entry after it into newLC, keeping type, id, key,
     * user and date; the owner node is located in newLC by its position in the old tree. Recursion
     * depth equals the chain length, e.g. a chain of 3 entries makes 3 nested calls, and the copy
     * of this entry is returned as the new head.
     */
    CheckoutData cloneChain(DomBasicLibraryChild newLC) {
        CheckoutData checkoutData = CheckoutData.create(newLC,
                                                        getType(),
                                                        getId(),
                                                        getMetadataKey(),
                                                        getCheckedOutByUserId(),
                                                        getCheckedOutDate());
        DomNode node = getOwner();
        if (node != null) {
            String position = EditOperation.getPosition(node);
            DomNode newNode = EditOperation.findByPosition(position, newLC);
            checkoutData.setOwner(newNode);
        }
        CheckoutData next = getNextCheckout();
        if (next != null) {
            checkoutData.setNextCheckout(next.cloneChain(newLC));
        }
        return checkoutData;
    }
}
