package com.minetra.util;

import java.util.Comparator;

/**
 * A simple implementation of a generic Trie, not the most efficient, but
 * usable.
 * 
 * @param <T>
 *            The type of elements in this trie.
 */
public class Trie<T, U> {

	/**
	 * Children form a singly linked list through firstChild and nextSibling. With a comparator the
	 * list is kept in ascending order, so the same comparator must be used for every insert and
	 * lookup on one trie.
	 */
	private final T value;

	private U userObject;

	private Trie<T, U> parent;

	private Trie<T, U> firstChild;

	private Trie<T, U> nextSibling;

	/**
	 * Marks that an inserted sequence ends here, which tells a full path apart from a mere prefix
	 * of a longer one.
	 */
	private boolean pathEnd;

	/**
	 * Construct an empty Trie.
	 */
	public Trie() {
		// note, we do not expect elements with a null value to be inserted
		this((T) null);
	}

	/**
	 * Construct a Trie and initialize is with the given elements.
	 * 
	 * @param values
	 *            An Iterable that iterates over the values to insert
	 */
	public Trie(Iterable<T> values) {
		// The root always gets a null value; a null Iterable leaves the trie without children.
		this();
		if (values != null)
			insert(values);
	}

	/**
	 * Private constructor to create a node with a value. A Trie that is started
	 * with this method would have a null element as root value.
	 * 
	 * @param value
	 *            The value of the node
	 */
	private Trie(T value) {
		this.value = value;
	}

	/**
	 * Gets the value of the current node.
	 * 
	 * @return The value at this node
	 */
	public T getValue() {
		return value;
	}

	/**
	 * Gets the user object associated with the current path at this node.
	 * 
	 * @return The user object associated with the current path at this node.
	 * @see #setUserObject(Object)
	 */
	public U getUserObject() {
		return userObject;
	}

	/**
	 * Sets the user object associated with the current path at this node.
	 * 
	 * @param obj
	 *            The user object to set
	 * @see #getUserObject()
	 */
	public void setUserObject(U obj) {
		userObject = obj;
	}

	/**
	 * Gets the child of the current node. Will be null when the node is a leaf
	 * node, that is when it has no children.
	 * 
	 * @return The first child for this node
	 */
	public Trie<T, U> getFirstChild() {
		return firstChild;
	}

	/**
	 * Gets the next sibling of the current node.
	 * 
	 * @return The next sibling
	 */
	public Trie<T, U> getNextSibling() {
		return nextSibling;
	}

	/**
	 * Gets the parent of the current node. This reference is null only for the
	 * topmost node of the Trie.
	 * 
	 * @return The parent node
	 */
	public Trie<T, U> getParent() {
		return parent;
	}

	/**
	 * Gets whether this node is the end of a path inserted into this Trie.
	 * 
	 * @return true iff the current path ends at this node
	 */
	public boolean isPathEnd() {
		return pathEnd;
	}

	/**
	 * Inserts a sequence of values into the Trie. Values that are not currently
	 * represented are added as new nodes to the Trie.
	 * 
	 * @param values
	 *            An Iterable that iterates over the values to insert
	 * @return The node, representing the end of this inserted sequence.
	 */
	public Trie<T, U> insert(Iterable<T> values) {
		return insert(values, null);
	}

	/**
	 * Inserts a sequence of values into the Trie. Values that are not currently
	 * represented are added as new nodes to the Trie.
	 * 
	 * @param values
	 *            An Iterable that iterates over the values to insert
	 * @param comparator
	 *            The comparator to use to compare objects
	 * @return The node, representing the end of this inserted sequence.
	 */
	public Trie<T, U> insert(Iterable<T> values, Comparator<T> comparator) {
		// An empty sequence returns this node and marks it as a path end.
		Trie<T, U> node = this;
		for (T v : values) {
			node = findChild(node, v, comparator, true);
		}
		node.pathEnd = true;
		return node;
	}

	/**
	 * Gets whether this Trie contains a certain sequence of values.
	 * 
	 * @param values
	 *            An Iterable that iterates over the values to look for
	 * @return true if the sequence is fully represented in this Trie, false
	 *         otherwise
	 */
	public boolean contains(Iterable<T> values) {
		return contains(values, null);
	}

	/**
	 * Gets whether this Trie contains a certain sequence of values.
	 * 
	 * @param values
	 *            An Iterable that iterates over the values to look for
	 * @param comparator
	 *            The comparator to use to compare objects
	 * @return true iff the sequence is fully represented in this Trie
	 *         (ignoring the pathEnd property of intermediate nodes)
	 */
	public boolean contains(Iterable<T> values, Comparator<T> comparator) {
		// Also true for any prefix of an inserted sequence, because lookup does not check pathEnd.
		return lookup(values, comparator) != null;
	}

	/**
	 * Returns the node in the Trie that corresponds to the final element in the
	 * given list of values.
	 * 
	 * @param values
	 *            An Iterable that iterates over the values to look for
	 * @return node in Trie that corresponds to the final element in the given
	 *         list of values
	 */
	public Trie<T, U> lookup(Iterable<T> values) {
		return lookup(values, null);
	}

	/**
	 * Returns the node in the Trie that corresponds to the final element in the
	 * given list of values.
	 * 
	 * @param values
	 *            An Iterable that iterates over the values to look for
	 * @param comparator
	 *            The comparator to use to compare objects
	 * @return node in Trie that corresponds to the final element in the given
	 *         list of values
	 */
	public Trie<T, U> lookup(Iterable<T> values, Comparator<T> comparator) {
		// An empty sequence returns this node; the returned node need not be a path end.
		Trie<T, U> node = this;
		for (T v : values) {
			node = findChild(node, v, comparator, false);
			if (node == null)
				return null;
		}
		return node;
	}

	/**
	 * Returns whether this Trie is empty.
	 * 
	 * @return true iff there are no children in this Trie
	 */
	public boolean isEmpty() {
		// Only children count, so a root marked as a path end by an empty insert still reports
		// empty.
		return firstChild == null;
	}

	/**
	 * Clears the Trie.
	 */
	public void clear() {
		// Detaches the children only; this node's pathEnd and userObject are kept.
		firstChild = null;
	}

	/**
	 * Returns a simple string representation of this Trie, mainly suitable for
	 * simple debugging.
	 * 
	 * @return A simple string representation of this Trie
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toString(sb, 0);
		return sb.toString();
	}

	/**
	 * String Builder implementation. Add proper indentation for debugging
	 * purposes.
	 * 
	 * @param sb
	 *            The StringBuilder to use
	 * @param indent
	 *            The current indentation level
	 */
	private void toString(StringBuilder sb, int indent) {
		for (int i = 0; i < indent; ++i)
			sb.append("  ");
		// The root has a null value and prints as "[null]".
		sb.append('[').append(value).append(']');
		if (pathEnd)
			sb.append('*');
		sb.append('\n');
		for (Trie<T, U> child = firstChild; child != null; child = child.nextSibling)
			child.toString(sb, indent + 1);
	}

	/**
	 * Helper function to find the child of a certain node, with the given value.
	 * 
	 * @param node
	 *            The node to find the child of
	 * @param value
	 *            The value to look for
	 * @param comparator
	 *            The comparator to use to compare objects
	 * @param append
	 *            Whether to append a new node to the list if not found
	 * @return The node found, or the inserted node, or null if not found and
	 *         not appended
	 */
	private static <T, U> Trie<T, U> findChild(Trie<T, U> node, T value,
			Comparator<T> comparator, boolean append) {
		Trie<T, U> child = node.firstChild;
		Trie<T, U> prev = null;
		while (child != null) {
			// Without a comparator every mismatch counts as 1, so the whole sibling list is
			// scanned and new nodes go at its end. With one, a negative result means the value
			// sorts before this child, and the scan stops early.
			int cmp = comparator == null ? (value.equals(child.value) ? 0 : 1)
					: comparator.compare(value, child.value);
			if (cmp == 0)
				return child;
			else if (cmp < 0)
				break;
			prev = child;
			child = child.nextSibling;
		}
		if (append) {
			child = new Trie<T, U>(value);
			// A null prev means the value goes at the head of the list: there are no children, or
			// the value sorts before the first child.
			if (prev == null) {
				child.nextSibling = node.firstChild;
				node.firstChild = child;
			} else {
				// Splices the new node between prev and the child at which the scan stopped, or
				// null at the end of the list.
				child.nextSibling = prev.nextSibling;
				prev.nextSibling = child;
			}
			// Only created nodes get a parent, so the root's parent stays null.
			child.parent = node;
		} else
			child = null;
		return child;
	}
}
