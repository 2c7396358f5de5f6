/*
 * Stores one checkout entry as a page-slot record, either for a metadata key or for a DOM node,
 * stamped with the owner session's current user id and the current time, and chained to further
 * entries through the linked record. The node reference is persisted as an EditOperation position
 * string and resolved again on read. copyTo rebuilds the whole chain under another owner the same
 * way.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

import java.io.IOException;

final class CheckoutData extends StoredNodeRecord {
        
    CheckoutData( Page page, int slot ) {
        super(page,slot);
    }
    
    static CheckoutData createMetadataCheckout( DomBasicLibraryChild owner, long id, String key , CheckoutData firstCheckoutData ) {
        // type 2: metadata checkout
        final CheckoutData data = create(owner,2,id,key,currentUserIdOf(owner),nowMillis());
        data.setLinkedRecord( firstCheckoutData );
        return data;
    }

    static CheckoutData createNodeCheckout( DomBasicLibraryChild owner, long id, DomNode node, CheckoutData firstCheckoutData ) {
        // type 1: node checkout
        final CheckoutData data = create(owner,1,id,null,currentUserIdOf(owner),nowMillis());
        data.setReference(node);
        data.setLinkedRecord( firstCheckoutData );
        return data;
    }

    private static int currentUserIdOf( DomBasicLibraryChild owner ) {
        return owner.getSession().getCurrentUserId();
    }
    
    private static long nowMillis() {
        return System.currentTimeMillis();
    }
    
    @Override
    public void serializePostProcess( DataStreamWriter serializer ) throws IOException {
        final DomNode node = getReference();
        final String position = EditOperation.positionOf(node);
        serializer.writeString(position);
    }

    @Override
    public void deserializePostProcess( Deserializer deserializer ) throws IOException {
        final String position = deserializer.readString();
        // An empty position string is skipped and the reference stays unset; otherwise the node is
        // resolved against the deserializer's current owner, which must be a DomNode for the cast.
        if ( position.length() != 0 ) {
            final DomNode owner = (DomNode)deserializer.currentOwner();
            final DomNode node = EditOperation.resolvePosition(position,owner);
            setReference(node);
        }
    }

    /**
     * Copies this entry and, recursively, every entry after it, keeping type, id, key string, user
     * and date; the node is looked up again in the new owner by its position string.
     */
    CheckoutData copyTo( DomBasicLibraryChild newOwner ) {
        final CheckoutData checkoutData = create(newOwner,getType(),getId(),getString(),getCheckedOutByUserId(),getCheckedOutDate());
        final DomNode node = getReference();
        if ( node != null ) {
            final String position = EditOperation.positionOf( node );
            final DomNode newNode = EditOperation.resolvePosition(position,newOwner);
            checkoutData.setReference(newNode);
        }
        final CheckoutData next = getLinkedRecord();
        if ( next != null ) {
            checkoutData.setLinkedRecord( next.copyTo(newOwner) );
        }
        return checkoutData;
    }
}
