package com.minetra.dom;

import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

/**
 * DOM data nodes
 * 
 * @minetra.abstract 
 */
public abstract class DomCharacterData extends DomNode implements CharacterData {

	DomCharacterData(Page page, int eid) {
		super(page, eid);
	}

	DomCharacterData(Page page, int eid, com.minetra.core.VersionContext versionContext) {
		super(page, eid, versionContext);
	}

	/**
	 * Stores the content of this node as a string.
	 * 
	 * @param content
	 */
	abstract void setContent(String content);

	/**
	 * Gets the owner document of this node
	 */
	abstract DomDocument getOwnerObject();

	/**
	 * Inteface, implemented by all subclasses.
	 */
	public DomDocument getOwnerDomDocument() {
		return getOwnerObject();
	}

	abstract void setParentRef(DomNode parentRef);

	void setParentNode(DomNode parent) {
		setParentRef(parent);
	}

	abstract void setNextSiblingRef(DomNode nextSibling);

	void setNextSibling(DomNode nextSibling) {
		setNextSiblingRef(nextSibling);
	}

	abstract void setPrevSiblingRef(DomNode previousSibling);

	void setPreviousSibling(DomNode previousSibling) {
		setPrevSiblingRef(previousSibling);
	}

	/**
	 * For internal use. Use getParentNode instead.
	 */
	abstract DomNode getParentRef();

	public final DomNode getParentNodeInternal() {
		return getParentRef();
	}

	abstract DomNode getNextSiblingRef();

	/**
	 * Gets the next sibling of this node.
	 * 
	 * @return node or null
	 */
	public DomNode getNextSibling() {
		return getNextSiblingRef();
	}

	abstract DomNode getPrevSiblingRef();

	/**
	 * Gets the previous sibling of this node.
	 * 
	 * @return node or null
	 */
	public DomNode getPreviousSibling() {
		return getPrevSiblingRef();
	}

	/**
	 * Gets the complete content of this node.
	 */
	abstract String getContent();

	/**
	 * This method returns the specified substring. If the specified range of
	 * text does not exist, null is returned.
	 * 
	 * @param offset
	 *            start offset
	 * @param length
	 *            number of characters to include starting at the offset
	 */
	abstract String getContentSubstring(int offset, int length);

	/**
	 * Get the character data of this node. If it is a simple text node this
	 * method returns the content.
	 */
	public String getNodeValue() {
		return getContent();
	}

	/**
	 * Gets the character data of this node.
	 */
	public String getData() {
		return getNodeValue();
	}

	/**
	 * Sets the character data of this node.
	 * 
	 * @throws DOMException
	 */
	public void setData(String data) {
		setNodeValue(data);
	}

	/**
	 * Gets the number of 16 bit UTF-16 code units that comprise this node, such
	 * that a node containing a UTF-16 character beyond the BMP such as U+1D49E
	 * (MATHEMATICAL SCRIPT CAPITAL C) will return 2, not 1.
	 */
	public final int getLength() {
		// Each call reads the whole content through getNodeValue, so on compressed nodes this
		// decompresses everything just to count the UTF-16 units.
		return getNodeValue().length();
	}

	/**
	 * This method returns the specified substring. If the specified range of
	 * text does not exist, an error exception is returned.
	 * 
	 * @param offset
	 *            start offset
	 * @param count
	 *            number of characters to include starting at the offset
	 * @return The specified substring. If the sum of offset and count exceeds
	 *         the length, then all 16 bit UTF-16 code units to the end of the
	 *         data are returned. It is possible that the sum of offset and
	 *         count will fall within a surrogate pair resulting in the return
	 *         of an unpaired surrogate as the final character of the returned
	 *         substring.
	 * @exception DOMException
	 *                INDEX_SIZE_ERR: Raised if the specified offset is negative
	 *                or greater than the number of 16 bit UTF-16 code units in
	 *                data, or if the specified count is negative.
	 */
	public final String substringData(int offset, int count) {
		// Negative arguments are rejected here because getContentSubstring only signals an
		// out-of-range start offset, by returning null.
		if (offset < 0 || count < 0) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "substringData, index size error");
		}
		// A count running past the end is not an error. The result is simply cut at the end of the
		// data, so offset 2 and count 10 on "abcd" give "cd".
		String ret = getContentSubstring(offset, count);

		// A returned "null" means the start offset is negative
		// or greater than the number of 16 bit UTF-16 code units.

		if (ret == null) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "substringData, index size error");
		}
		return ret;
	}

	/**
	 * Appends the string to the end of the character data of the node. Upon
	 * success, data provides access to the concatenation of data and the
	 * string specified.
	 * 
	 * @param arg
	 *            The string to append.
	 * @exception DOMException
	 *                NO_MODIFICATION_ALLOWED_ERR: Raised if this node is
	 *                readonly.
	 */
	public final void appendData(String arg) {
		// FIXME - the spec says we throw a NO_MODIFICATION or else append the data.
		// call to setNodeValue will throw the exception if necessary
		// we're going to assume that an arg of null shouldn't overwrite any value
		if (arg != null)
			setNodeValue(getNodeValue().concat(arg));
	}

	/**
	 * Insert a string at the specified 16 bit unit offset.
	 * 
	 * @param offset
	 *            The character offset at which to insert.
	 * @param arg
	 *            The string to insert.
	 * @exception DOMException
	 *                INDEX_SIZE_ERR: Raised if the specified offset is negative
	 *                or greater than the number of 16 bit UTF-16 code units in
	 *                data.
	 *                <br>
	 *                NO_MODIFICATION_ALLOWED_ERR: Raised if this node is
	 *                readonly.
	 */
	public final void insertData(int offset, String arg) {
		// A null arg returns without any effect: the offset is not checked, the read-only check is
		// skipped and no index is touched.
		if (arg != null) {
			String value = getNodeValue();
			// An offset equal to the length is allowed and appends at the end.
			if (offset < 0 || offset > value.length()) {
				throw new DOMException(DOMException.INDEX_SIZE_ERR, "insertData, index size error");
			}
			// For example, value "abc" with offset 1 and arg "XY" gives "aXYbc".
			value = value.substring(0, offset).concat(arg).concat(value.substring(offset));
			setNodeValue(value);
		}
		// Else, don't do anything.
	}

	/**
	 * Remove a range of 16 bit units from the node. Upon success, data and
	 * length reflect the change.
	 * 
	 * @param offset
	 *            The offset from which to remove characters.
	 * @param count
	 *            The number of 16 bit units to delete. If the sum of offset and
	 *            count exceeds length then all 16 bit units from offset to the
	 *            end of the data is deleted.
	 * @exception DOMException
	 *                INDEX_SIZE_ERR: Raised if the specified offset is negative
	 *                or greater than the number of 16 bit units in data, or if
	 *                the specified count is negative.
	 *                <br>
	 *                NO_MODIFICATION_ALLOWED_ERR: Raised if this node is
	 *                readonly.
	 */
	public final void deleteData(int offset, int count) {
		String value = getNodeValue();
		int len = value.length();
		// All checks run before anything is written, so a rejected call leaves the content and the
		// indexes unchanged.
		if (count < 0 || offset < 0 || offset > len) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "deleteData, index size error");
		}
		// Deleting past the end keeps only the prefix. For example, "abcdef" with offset 4 and
		// count 5 gives "abcd".
		if (count > len - offset) {
			value = value.substring(0, offset);
		} else {
			// For example, "abcdef" with offset 1 and count 2 gives "adef".
			value = value.substring(0, offset).concat(value.substring(offset + count));
		}
		setNodeValue(value);
	}

	/**
	 * Replace the characters starting at the specified 16 bit unit offset with
	 * the specified string.
	 * 
	 * @param offset
	 *            The offset from which to start replacing.
	 * @param count
	 *            The number of 16 bit units to replace. If the sum of offset
	 *            and count exceeds length, then all 16 bit units to the end of
	 *            the data are replaced; (i.e., the effect is the same as a
	 *            remove method call with the same range, followed by an append
	 *            method invocation).
	 * @param arg
	 *            The string with which the range must be replaced.
	 * @exception DOMException
	 *                INDEX_SIZE_ERR: Raised if the specified offset is negative
	 *                or greater than the number of 16 bit units in data, or if
	 *                the specified count is negative.
	 *                <br>
	 *                NO_MODIFICATION_ALLOWED_ERR: Raised if this node is
	 *                readonly.
	 */
	public final void replaceData(int offset, int count, String arg) {
		// The delete leaves exactly offset units before the cut, so the insert offset is always
		// valid afterwards. Each step calls setNodeValue, so the content is written and reindexed
		// twice. With a null arg only the delete happens.
		deleteData(offset, count);
		insertData(offset, arg);
	}

	/**
	 * Sets the character data of the node to the value specified.
	 * 
	 * @exception DOMException
	 */
	public void setNodeValue(String nodeValue) {
		// This runs before the critical section, so a read-only node throws without entering it.
		checkReadOnly();

		beginCriticalSection();
		DomDocument owner = getOwnerDomDocument();
		// Index entries are removed while the old content is still stored and re-added after
		// setContent. The REMOVE must come before the write and the ADD after it, or the entries
		// would not match the stored value.
		DomNode withIndex = getIndexModificationNode(getParentNode());
		if (withIndex != null) {
			// node belongs to an index
			owner.updateNodeIndexes(withIndex, MinetraIndex.ChangeType.REMOVE);
		}

		setContent(nodeValue);

		if (withIndex != null) {
			// node belongs to an index - update it
			owner.updateNodeIndexes(withIndex, MinetraIndex.ChangeType.ADD);
		}

		endCriticalSection();
	}

	/**
	 * Only space, tab, CR and LF count as whitespace. Empty content returns true.
	 */
	public final boolean getIsWhitespaceOnly() {
		String val = getNodeValue();
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') return false;
		}
		return true;
	}

	/**
	 * Character data nodes have no children, so this returns an empty list.
	 */
	public MinetraNodeListIf getChildNodes() {
		// A new empty list is returned on every call.
		return new DomEmptyChildNodesList();
	}

	/**
	 * Any Throwable from the inherited check or from reading the data is reported to pw and turns
	 * the result into false.
	 */
	public boolean checkDomNodeConsistency(DomNode parent, ReportPrinter pw) {
		boolean r = false;

		try {
			r = super.checkDomNodeConsistency(parent, pw);

			// Reading the data forces the content to be decoded, for example inflated for
			// compressed nodes, so damaged storage throws here.
			getData(); // reading the content detects corrupt data

		} catch (Throwable t) {

			printDomNodeErrorMessage("dom character subclass node", t, pw);
			r = false;

		}

		return r;
	}
}
