/*
 * Holds an unchanging snapshot of one checkout record taken from a CheckoutData, together with its
 * branch and a copy of the node. A checkout is identified by its id within its branch. abort
 * removes the matching record from the branch's persistent linked list.
 */
package com.minetra.versioning;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Session;
import com.minetra.kernel.authority.AbstractUser;
import com.minetra.kernel.authority.UserList;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;

import java.util.Date;

import org.w3c.dom.Node;

final class Checkout implements MinetraCheckoutIf {
	private final long id;
	private final Branch branch;
	private final int type;
	private final DomNode node;
	private final String metadataKey;
	private final int checkedOutUserId;
	private final long checkoutDate;
	private final Node nodeCopy;

	private Checkout(Branch branch, int type, long id, DomNode node, String metadataKey, int checkedOutUserId, long checkoutDate, Node nodeCopy) {
		this.branch = branch;
		this.type = type;
		this.id = id;
		this.node = node;
		this.metadataKey = metadataKey;
		this.checkedOutUserId = checkedOutUserId;
		this.checkoutDate = checkoutDate;
		this.nodeCopy = nodeCopy;
	}

	/**
	 * Copies each field out of cd at construction, so later changes to the stored record do not
	 * show here.
	 */
	Checkout(Branch branch, CheckoutData cd, Node nodeCopy) {
		this(branch, cd.getType(), cd.getId(), cd.getNode(), cd.getMetadataKey(), cd.getCheckedOutByUserId(), cd.getCheckedOutDate(), nodeCopy);
	}

	public Session getSession() {
		return branch.getSession();
	}

	public boolean equals(Object obj) {
		if (obj instanceof Checkout) {
			Checkout checkout = (Checkout) obj;
			if (this.id == checkout.id && this.branch.equals(checkout.branch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Truncating the id to int stays consistent with equals, since equal checkouts share the same
	 * id.
	 */
	public int hashCode() {
		return (int) this.id;
	}

	public MinetraBranchIf getBranch() {
		return this.branch;
	}

	public int getType() {
		return this.type;
	}

	public DomNode getCheckedOutNode() {
		return this.node;
	}

	public String getCheckedOutMetadataKey() {
		return this.metadataKey;
	}

	int getCheckedOutByUserId() {
		return this.checkedOutUserId;
	}

	/**
	 * Looks the user up through a newly created user list on each call.
	 */
	public MinetraUserIf getCheckedOutBy() {
		Session session = getSession();
		DatabaseImpl database = session.getDatabaseInternal();
		UserList userList = database.createUserList();
		return userList.getUserById(this.checkedOutUserId);
	}

	String getCheckedOutByName() {
		MinetraUserIf user = getCheckedOutBy();
		// getCheckedOutBy may give null, and then the name is null too.
		return (user == null ? null : user.getName());
	}

	public Date getCheckoutDate() {
		// Builds a new Date from the stored millisecond value on each call, so callers cannot
		// change the stored time.
		return new Date(this.checkoutDate);
	}

	public long getId() {
		return this.id;
	}

	public Node getNodeCopy() {
		return this.nodeCopy;
	}

	/**
	 * Only the user who made the checkout, or a session whose current user id is 0, may abort. It
	 * walks the branch's checkout list keeping the previous entry, unlinks the entry with this id
	 * by moving the head or repointing the previous entry, then deletes it. If no entry matches,
	 * VERSION_NOT_CHECKED_OUT is thrown.
	 */
	public void abort() {
		int currentUserId = getSession().getCurrentUserId();
		if (currentUserId != 0 && currentUserId != this.checkedOutUserId) {
			throw new MinetraException(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER, String.valueOf(getCheckedOutBy()));
		}
		CheckoutData current = this.branch.getFirstCheckoutData(), previous = null;
		while (current != null) {
			// next is read before the entry may be deleted, so the unlink can still use it.
			CheckoutData next = current.getNextCheckoutData();
			boolean remove = current.getId() == this.id;
			if (remove) {
				if (previous == null) {
					this.branch.setFirstCheckoutData(next);
				} else {
					previous.setNextCheckoutData(next);
				}
				current.deletePersistentObject();
				return;
			}
			previous = current;
			current = next;
		}
		throw new MinetraException(MinetraException.VERSION_NOT_CHECKED_OUT);
	}

}
