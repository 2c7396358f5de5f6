/*
 * Creates and copies persistent checkout records that form a linked list, linking each new record
 * in front of the given next record. Metadata checkouts use type 2 with a key, and node checkouts
 * use type 1 with a node. The node is serialized as a position string and resolved back against
 * the owning node on load.
 */
package com.minetra.versioning;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;
import com.minetra.xupdate.EditOperation;

import java.io.IOException;

final class CheckoutData extends CheckoutDataStore {

	CheckoutData(Page page, int slot) {
		super(page, slot);
	}

	static CheckoutData createMetadataCheckout(DomBasicLibraryChild owner, long id, String metadataKey, CheckoutData next) {
		// Records the current session user and the current time in milliseconds.
		CheckoutData cd = createCheckoutData(owner, 2, id, metadataKey, getCurrentUserId(owner), getCurrentDate());
		cd.setNextCheckoutData(next);
		return cd;
	}

	static CheckoutData createNodeCheckout(DomBasicLibraryChild owner, long id, DomNode node, CheckoutData next) {
		CheckoutData cd = createCheckoutData(owner, 1, id, null, getCurrentUserId(owner), getCurrentDate());
		cd.setNode(node);
		cd.setNextCheckoutData(next);
		return cd;
	}

	private static int getCurrentUserId(DomBasicLibraryChild owner) {
		return owner.getSession().getCurrentUserId();
	}

	private static long getCurrentDate() {
		return System.currentTimeMillis();
	}

	public void serializePostProcess(DataStreamWriter out) throws IOException {
		DomNode node = getNode();
		String position = EditOperation.getNodePosition(node);
		(out).writeString(position);
	}

	/**
	 * An empty position string means the record has no node. Otherwise the position is resolved
	 * relative to the deserializer's current owner.
	 */
	public void deserializePostProcess(Deserializer in) throws IOException {
		String position = (in.readString());
		if (position.length() == 0) {
			// no checked out node
		} else {
			DomNode owner = (DomNode) in.currentOwner();
			DomNode node = EditOperation.getNodeFromNodePosition(position, owner);
			setNode(node);
		}
	}

	/**
	 * Copies this record and, recursively, each record after it onto newLC, keeping type, id, key,
	 * user and date. The node is found again by its position string in the new owner. Recursion
	 * depth equals the remaining list length.
	 */
	CheckoutData copyDeep(DomBasicLibraryChild newLC) {
		CheckoutData checkoutData = createCheckoutData(newLC, getType(), getId(), getMetadataKey(), getCheckedOutByUserId(), getCheckedOutDate());
		DomNode node = getNode();
		if (node != null) {
			String position = EditOperation.getNodePosition(node);
			DomNode newNode = EditOperation.getNodeFromNodePosition(position, newLC);
			checkoutData.setNode(newNode);
		}
		CheckoutData next = getNextCheckoutData();
		if (next != null) {
			checkoutData.setNextCheckoutData(next.copyDeep(newLC));
		}
		return checkoutData;
	}

}
